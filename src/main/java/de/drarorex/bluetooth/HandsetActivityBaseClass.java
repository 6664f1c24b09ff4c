/*
 * Base activity for a handset remote that shows device state on buttons and sends key presses over
 * Bluetooth. HsBtCallback decodes feedback packets into ledCode and segCode, then posts setLED or
 * setStatus to the UI thread, and both redraw through setMask. Touches on buttons reach
 * viewSettingsCallback, which adds or removes keycodes in btCom and redraws. Pages live in a
 * ViewFlipper and change by swipe, flipToPage or the back key; an optional splash page is the last
 * child. onCreate calls the subclass's setupActivity before it creates btCom, and setupActivity
 * must assign flipper; onResume connects and onPause shuts the connection down.
 */
package de.drarorex.bluetooth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.StringRes;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

public abstract class HandsetActivityBaseClass extends Activity {

	/**
	 * Status segment byte; setMask combines it with each view's statusMask. The constructor sets
	 * it to 0xff, so every status bit counts as set until the first status packet arrives.
	 */
	protected int segCode;
	/**
	 * refSize and ratio go to ViewSettings.initViews: 600 and 0.55 by default, 1024 and 1.86 when
	 * the activity starts in landscape.
	 */
	protected int refSize;
	protected float ratio;
	protected ViewFlipper flipper;
	/**
	 * Index of the last regular page. Higher indices (the splash page) are excluded from swipes,
	 * page indicators and the message view; -1 means setupActivity did not set it.
	 */
	protected int flipperMaxPage;
	protected LinearLayout flipperPageIndicator;
	
	protected GestureDetector gestureDetector;	
	/**
	 * Accumulated LED bit field from feedback packets; setMask reads it through processLEDcode.
	 */
	protected long ledCode = 0;
	protected Vibrator vibra;
	protected HsBtCallback btCallback;
	protected Communication btCom;
	protected boolean splashScreenEnabled;
		protected View.OnTouchListener gestureListener;
	
	/**
	 * Swipe limits in pixels, with velocity in pixels per second as GestureDetector reports it.
	 */
	protected final static int SWIPE_MIN_DISTANCE = 120;
	protected final static int SWIPE_MAX_OFF_PATH = 250;
	protected final static int SWIPE_THRESHOLD_VELOCITY = 200;	
	/**
	 * All bits except 0x200. As an int it sign-extends when combined with the long ledCode, so the
	 * status update keeps only bit 0x200 from the old value and takes every other bit, including
	 * the upper 32, from the packet.
	 */
	public static final int m_nHsLEDcodeMask = ~0x200;
	
	protected TextView messageView = null;

	protected HandsetActivityBaseClass() {
		segCode = 0xff;
	}

	/**
	 * Gives the activity swipe handling; gestureDetector is only created at the end of onCreate.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	protected class HsBtCallback extends Communication.BtCallback {
		@Override
		public void toast(int strId) {
			// Callback toasts go through showMessage and hide after 2000 ms.
			showMessage(strId,2000);
		}

		@Override
		public void setNewFeedback(byte[] byData) {

			Helper.myLogger("setNewFeedback: " + Helper.bytesToHex(byData));

			long statusLedBits = 0;
			long statusLedMask = 0;
			
			long oldLedCode = ledCode;
			int oldSegCode = segCode;

			// Packets shorter than 4 bytes are dropped before parsing, so reading byData[2] below
			// cannot go out of range.
			if (byData == null || byData.length < 4)
				return;
			
			int headerSize;
			int payloadSize;
			int command;
			// Protocol revision non-zero: byte 0 is the payload size and byte 1 the command, with
			// the payload at byte 2. Revision 0: the low nibble of byte 0 minus 1 is the payload
			// size and byte 2 the command, with the payload at byte 3; for example byte 0 = 0x05
			// gives a 4-byte payload.
			if (btCom.protocolRevision != 0) {
				headerSize = 2;
				payloadSize = byData[0];
				command = byData[1]; 
			} else {
				headerSize = 3;
				payloadSize = (byData[0]&0xf) -1;
				command = byData[2]; 
			}
			// Drops packets whose declared payload does not fit in the array.
			if (byData.length < headerSize + payloadSize)
				return;
			
			switch (command) {
			case 0x0b:
				// status: LED bits, followed by their mask and an optional segment byte
				statusLedBits = getLongFromBytes(byData, headerSize,payloadSize >>1);
				statusLedMask = getLongFromBytes(byData, headerSize+(payloadSize>>1), payloadSize >>1);
				// LED bits outside the packet's mask are cleared, not kept. Only bit 0x200
				// survives from before: with ledCode 0x201, bits 0x00 and mask 0x01, the result is
				// 0x200.
				ledCode = (statusLedBits & statusLedMask & m_nHsLEDcodeMask) | (ledCode & (~m_nHsLEDcodeMask));
				if ((payloadSize & 1) != 0)
					segCode = byData[headerSize+payloadSize-1] & 0xff;
				break;
			case 0x06:
				// 0x06 sets the given bits, 0x07 and 0x09 clear them, and 0x08 toggles them unless
				// the payload is 6 bytes. Any other command leaves both fields unchanged.
				ledCode |= getLongFromBytes(byData, headerSize, payloadSize);
				break;
			case 0x07:
				ledCode &= ~getLongFromBytes(byData, headerSize, payloadSize);
				break;
			case 0x09:
				ledCode &= ~getLongFromBytes(byData, headerSize, payloadSize);
				break;
			case 0x08:
				if (payloadSize != 6)
					ledCode ^= getLongFromBytes(byData, headerSize, payloadSize);
				break;
			default:
			}

			// Redraws only when a value changed, and posts the work so views are touched on the UI
			// thread whatever thread delivered the packet.
			if (oldLedCode != ledCode)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLED();
					}
				});

			if (oldSegCode != segCode)
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setStatus();
					}
				});
		}

		@Override
		public void onConnected() {
			// On connect, the flipper returns to page 0 through the main looper.
			Handler mainHandler = new Handler(getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					switchToFirstView();
				}
			});
			Helper.myLogger("We are connected!");
		}
	}

	/**
	 * Bridges button views to the activity. Its mutableViews list is what setMask redraws, and
	 * onCreate fills its guiMap.
	 */
	public ViewSettingsCallback viewSettingsCallback = new ViewSettingsCallback() {
		@Override
		public void flipToPage(int flipTarget) {
			vibrate(30);

			// The vibration above happens even when the target is already shown. A forward move
			// slides in from the right and a backward move from the left.
			int oldPage = flipper.getDisplayedChild();
			if (oldPage == flipTarget)
				return;
			if (oldPage < flipTarget) {
				flipper.setInAnimation(HandsetActivityBaseClass.this,R.anim.in_from_right);
				flipper.setOutAnimation(HandsetActivityBaseClass.this,R.anim.out_to_left);
			} else {
				flipper.setInAnimation(HandsetActivityBaseClass.this,R.anim.in_from_left);
				flipper.setOutAnimation(HandsetActivityBaseClass.this,R.anim.out_to_right);
			}
			setFlipperPage(flipTarget);

			// Setting the keycode to 0 after the page change removes key bits from every view's
			// level, so no key from the old page stays shown as pressed.
			if (btCom != null)
				btCom.setKeycode(0x0L);
			setMask();
		}

		public void addKeycode(int keycode) {
			if (btCom != null) {
				btCom.addKeycode(keycode);
				setMask();
			}
			
			// Adding a key vibrates even without btCom; removing one never vibrates.
			vibrate(30);
		}

		public void removeKeycode(int keycode) {
			if (btCom != null) {
				btCom.removeKeycode(keycode);
				setMask();
			}
		}
		
		public void otherButtonTouched(String fileLink,MotionEvent event) {
			HandsetActivityBaseClass.this.otherButtonTouched(fileLink, event);
		}
		
		public boolean preTouchEvent(MotionEvent event) {
			// Lets swipes that start on a button still reach the gesture detector.
			return HandsetActivityBaseClass.this.onTouchEvent(event);
		}
	};

	public abstract void setupActivity();

	protected void setFlipperPage(int flipTarget) {
		if (flipper.getDisplayedChild() != flipTarget) {
			flipper.setDisplayedChild(flipTarget);
		}
		// Indicator child i exists for every page from 0 to flipperMaxPage. On the splash page the
		// target is past flipperMaxPage, so all indicators are disabled and none is selected. With
		// a single page (max 0) they are left alone.
		if (flipperPageIndicator != null && flipperMaxPage > 0) {
			for (int i = 0; i <= flipperMaxPage; i++) {
				final View pageIndicator = flipperPageIndicator.getChildAt(i);
				pageIndicator.setEnabled(flipTarget <= flipperMaxPage);
				pageIndicator.setSelected(i == flipTarget);
			}
		}
	}

	/**
	 * setMask reads LED bits through this method, so an override changes what the views show.
	 */
	public long processLEDcode() {
		return ledCode;
	}
	
	public void setMask() {

		for (View v : viewSettingsCallback.mutableViews) {
			final ViewSettings vs = (ViewSettings)v.getTag();
			// Example: ledCode 0x5 with ledMask 0x4, segCode 0xff with statusMask 0, and keycode 0
			// gives level 4. The int casts drop the upper 32 bits of ledCode and of the keycode.
			final int level = ((int)processLEDcode() & vs.ledMask) | (segCode & vs.statusMask) | (btCom!=null ? ((int)btCom.getKeycode() & vs.keyMask) : 0x0);
			
			Drawable bg = v.getBackground();
			if (bg != null) {
				bg.setLevel(level);
			}
			// Any non-zero level counts as active and marks the view selected.
			v.setSelected(level != 0);
			if (ImageButton.class.isInstance(v)) {
				Drawable img = ((ImageButton)v).getDrawable();
				if (LevelListDrawable.class.isInstance(img))
					img.setLevel(level);
				// For state-list images, state_checked is added or removed so that it follows
				// whether the level is non-zero. The removal array is one shorter than the old
				// state, so it relies on state_checked appearing once.
				if (StateListDrawable.class.isInstance(img)) {
					int[] state  = img.getState();
					boolean wasChecked = false;
					for (final int checked : state)
						if (checked == android.R.attr.state_checked)
							wasChecked = true;
					if (wasChecked && level == 0) {
						int newState[] = new int[state.length-1];
						int y = 0;
						for (final int checked : state)
							if (checked != android.R.attr.state_checked) 
  								newState[y++] = checked;
						img.setState(newState);
					}
					if (!wasChecked && level != 0) {
						int newState[] = new int[state.length+1];
						System.arraycopy(state, 0, newState, 0, state.length);
						newState[state.length] = android.R.attr.state_checked;
						img.setState(newState);
					}
				}
					
			} else if (ImageView.class.isInstance(v) && ((ImageView) v).getDrawable() != null) {
				ImageView iv = (ImageView) v;
				Drawable img = iv.getDrawable();
				img.setLevel(level);
			}
		}
		
	}

	/**
	 * setLED and setStatus are separate entry points from the callback, and both redraw
	 * everything.
	 */
	public void setLED() {
		setMask();
	}

	public void setStatus() {
		setMask();
	}

	public void vibrate(int time) {
		// Vibrates only when the setting is on and the system provided a vibrator.
		if (Settings.getVibrationEnabled(this) && vibra != null)
			vibra.vibrate(time);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// A fling drifting more than 250 px vertically is ignored, as is any fling on the
				// splash page. Example: x from 500 to 300 is 200 px leftward, over 120 px, so with
				// |velocityX| 800 it moves to the next page. Any exception ends the fling without
				// a flip, and false is always returned.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				int currPage = flipper.getDisplayedChild();
				if (currPage > flipperMaxPage)
					return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (currPage < flipperMaxPage) {
						flipper.setInAnimation(HandsetActivityBaseClass.this,
								R.anim.in_from_right);
						flipper.setOutAnimation(HandsetActivityBaseClass.this,
								R.anim.out_to_left);
						setFlipperPage(currPage + 1);
					}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (currPage > 0) {
						flipper.setInAnimation(HandsetActivityBaseClass.this,
								R.anim.in_from_left);
						flipper.setOutAnimation(HandsetActivityBaseClass.this,
								R.anim.out_to_right);
						setFlipperPage(currPage - 1);
					}
				}
			} catch (Exception e) {
				// nothing
			}
			return false;
		}
	}

	/**
	 * The torch stays on only while "Torch" is held: it is turned on at ACTION_DOWN and released
	 * at ACTION_UP or ACTION_CANCEL.
	 */
	protected void otherButtonTouched(String fileLink, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Settings opens on touch-down; links other than Settings and Torch are ignored.
			switch (fileLink) {
			case "Settings": {
				Intent intent = new Intent(HandsetActivityBaseClass.this,
						Settings.class);
				startActivity(intent);
				break;
			}
			case "Torch": {
				// turn on torch
				try {
					if (cam != null) {
						cam.stopPreview();
						cam.release();
						cam = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				boolean hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_FLASH);
				cam = null;
				if (hasFlash) {
					try {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							// On Android M and later without the camera permission, the permission
							// is requested and the torch stays off for this press.
							if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
								this.requestPermissions(new String[] { android.Manifest.permission.CAMERA }, R.id.permissionLocationId);
							} else {
								cam = Camera.open();
							}
						} else
							cam = Camera.open();
						if (cam != null) {
							// The throwaway SurfaceTexture lets the preview start without a
							// visible surface; torch mode is applied before startPreview.
							cam.setPreviewTexture(new SurfaceTexture(0));
							Camera.Parameters param = cam.getParameters();
							param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							cam.setParameters(param);
							cam.startPreview();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			switch (fileLink) {
			case "Torch": {
				// turn off torch
				try {
					if (cam != null) {
						cam.stopPreview();
						cam.release();
						cam = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			}
			break;
		}
	}

	/**
	 * Camera held only while the torch button is down; null when the torch is off.
	 */
	Camera cam = null;

	public void switchToFirstView() {
		setFlipperPage(0);
	}

	// ----------------
	// Helper functions
	// ----------------
	public long getLongFromBytes(byte[] byArray, int nStartidx, int nCount) {
		long nRet = 0;
		for (int i = 0; i < nCount; i++) {
			long nTemp = byArray[nStartidx + i] & 0xff;
			nRet = (nRet << 8) | nTemp;
		}
		return nRet;
	}

	// -----------------
	// Activity Classics
	// -----------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// create activity for the first time
		super.onCreate(savedInstanceState);

		// defaults: needed if no orientation is set
		refSize = 600;
		ratio = 0.55f;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			refSize = 1024;
			ratio = 1.86f;
		}

		flipperMaxPage = -1;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// enable home button on actionbar
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
			}
		}

		btCallback = null;

		flipperPageIndicator = null;

		// set up the GUI
		viewSettingsCallback.guiMap = GuiSelector
				.getGuiSettings(HandsetActivityBaseClass.this);
		// setupActivity runs after the defaults above are set, and it must assign flipper. It may
		// also set flipperMaxPage, flipperPageIndicator, messageView or btCallback.
		setupActivity();
		splashScreenEnabled = getResources().getBoolean(R.bool.splashScreen);
		// flipperMaxPage should not -1 anymore but in any case
		if (flipperMaxPage == -1) {
			// Fallback when setupActivity set no page count: 4 children with a splash page give a
			// last regular page of 2.
			flipperMaxPage = flipper.getChildCount() - 1;
			if (splashScreenEnabled)
				--flipperMaxPage;
		}

		// create the btCallback and the btCom
		if (btCallback == null)
			btCallback = new HsBtCallback();
		btCallback.context = this;

		btCom = new Communication(btCallback);

		// load the prefered orientation 1=portrait, 2=landscape
		int nOrientation = getResources().getInteger(R.integer.orientation);
		switch (nOrientation) {
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		default:
		}
		
		if (splashScreenEnabled) {
			// show the splash screen (last page), then go to the first page
			setFlipperPage(flipper.getChildCount()-1);
			flipper.setOutAnimation(this, android.R.anim.fade_out);
			flipper.setInAnimation(this, android.R.anim.fade_in);
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					switchToFirstView();
				}
			}, 3600);
		} else {
			switchToFirstView();
		}

		ViewSettings.initViews(flipper, refSize, ratio, viewSettingsCallback);
		if (flipperPageIndicator != null) {
			// With only one regular page, the indicator is hidden instead of initialised.
			if (flipperMaxPage > 0) 
				ViewSettings.initViews(flipperPageIndicator, refSize, ratio, viewSettingsCallback);
			else
				flipperPageIndicator.setVisibility(View.INVISIBLE);
		}

		// vibra
		vibra = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

		// Gesture detection
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		// Touch listener that forwards to the same detector, for views that consume touches
		// themselves.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
	}

	public void onBackPressed() {
		// is quit requested?
		switch (flipper.getDisplayedChild()) {
		case 2:
		case 5:
			viewSettingsCallback.flipToPage(1);
			break;
		case 3:
		case 4:
			viewSettingsCallback.flipToPage(2);
			break;
		default: {
			super.onBackPressed();
			Helper.myLogger("back");

			btCom.shutdownBtConnection();
			finish();
		}
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Helper.myLogger("onPause");

		// The connection is closed on every pause and reopened in onResume.
		btCom.shutdownBtConnection();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Helper.myLogger("onStop");
	}

	@Override
	protected void onResume() {
		if (messageView != null)
			messageView.setVisibility(TextView.GONE);
		super.onResume();
		Helper.myLogger("onResume");

		// The demo-mode extra switches btCom to demo mode instead of connecting.
		if (getIntent().getBooleanExtra("de.drarorex.bluetooth.MainActivity.demoMode",false)) 
			this.btCom.setDemoMode(true);
		else 
			btCom.connect();
	}

	/**
	 * R.string.emptySting is never shown as a toast and always hides the message view. The view is
	 * visible only on the regular pages, up to flipperMaxPage. A delay of 0 keeps it shown until
	 * the next call.
	 */
	protected void showMessage(final @StringRes int strId, final int delay) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Everything runs on the UI thread. Without a message view, a long toast is shown
				// instead.
				if (messageView == null) {
					if (strId != R.string.emptySting) {
						// use a toast if no legal message view has been found
						Toast.makeText(HandsetActivityBaseClass.this,getResources().getString(strId), Toast.LENGTH_LONG).show();
					}
				} else {
					messageView.setText(strId);
					if (flipper.getDisplayedChild() <= flipperMaxPage && strId != R.string.emptySting) {
						messageView.setVisibility(TextView.VISIBLE);
						if (delay != 0) {
							messageView.postDelayed(new Runnable() { 
								@Override
								public void run() {
									messageView.setVisibility(View.GONE);
								}
								}, delay);
						}
					} else {
						// On the splash page, or for the empty string, the view is made INVISIBLE
						// so it keeps its layout space; the timed hide uses GONE.
						messageView.setVisibility(TextView.INVISIBLE);
					}
				}
			}
		});
	}
};
