/*
 * These tests drive MainActivity on Robolectric's paused main looper, with a BedController stored
 * as the chosen device. idle moves the looper clock on, run lets real time pass for the key
 * timer's own thread, and touch sends single motion events. viewTagged finds controls by the
 * ViewSettings their tag holds, so tests name keys and buttons by tag entry instead of by id.
 * Assertions read the frames the bed recorded, the flipper page, and Robolectric shadows for
 * toasts, started activities, vibration, camera and keyguard.
 */
package de.drarorex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import de.drarorex.dewert.MainActivity;
import de.drarorex.dewert.MySettings;
import de.drarorex.dewert.R;
import de.drarorex.standin.BedController;

/** The control screen, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

	/** The view whose tag holds the given entry, e.g. "nameUBB", "key0x1", "otherLock" or "flip1". */
	static View viewTagged(View view, String entry) {
		// Only views whose tag has become a ViewSettings can match; a view still holding a plain
		// String tag is skipped.
		if (view.getTag() instanceof ViewSettings) {
			ViewSettings vs = (ViewSettings) view.getTag();
			// The key code is written with Integer.toHexString, in lower case and without leading
			// zeros, so key 0x1A is found only as "key0x1a".
			if (Arrays.asList("name" + vs.name, "key0x" + Integer.toHexString(vs.keyCode), "other" + vs.otherButton, "flip" + vs.flipTarget).contains(entry)) {
				return view;
			}
		}
		// The search is depth first: the view itself is tested before its children, and the first
		// match in child order wins.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = viewTagged(((ViewGroup) view).getChildAt(i), entry);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void idle(long millis) {
		// This moves the paused looper's clock forward by millis and runs each task falling due,
		// with no real time passing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void touch(View view, int action) {
		// The touch point (1,1) lies inside any laid-out view larger than one pixel each way.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	/** Idles the main looper in steps while real time passes, as the app's main thread would. */
	static void run(long millis) throws InterruptedException {
		// The key timer is a separate thread timed by the wall clock, so the looper is drained
		// every 10 ms of real sleep to deliver what it posts.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String hex(List<byte[]> frames, int index) {
		// A negative index counts from the end, so -1 is the last frame.
		return Helper.bytesToHex(frames.get(index < 0 ? frames.size() + index : index));
	}

	private Application app = RuntimeEnvironment.getApplication();

	/** The stand-in stored as the chosen device, MainActivity started and connected. */
	private BedController bed;

	/**
	 * The address is stored before the activity starts so that MainActivity connects to the bed.
	 * The 4000 ms cover the splash and the connection.
	 */
	private ActivityController<MainActivity> connect(int protocolRevision) {
		bed = new BedController(protocolRevision, true);
		Settings.setDeviceMacAddress(BedController.ADDRESS, app);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle(4000);
		return controller;
	}

	private MainActivity startConnected(int protocolRevision) {
		return connect(protocolRevision).get();
	}

	@Test
	public void startShowsSplashThenKeysWithLightGroupFromPreference() {
		// This is written before the activity is built, so the first layout already reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("prefKey_UBB", false).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Page 2 is the splash. It still shows at 3500 ms and is replaced by page 0 by 3700 ms.
		assertEquals(2, activity.flipper.getDisplayedChild());
		idle(3500);
		assertEquals(2, activity.flipper.getDisplayedChild());
		idle(200);
		assertEquals(0, activity.flipper.getDisplayedChild());
		// With prefKey_UBB false, the view named UBB is hidden and the one named NoUBB is shown.
		assertEquals(View.INVISIBLE, viewTagged(activity.flipper, "nameUBB").getVisibility());
		assertEquals(View.VISIBLE, viewTagged(activity.flipper, "nameNoUBB").getVisibility());
	}

	@Test
	public void connectReadsDeviceInformationAndRangeThenPollsFeedback() {
		MainActivity activity = startConnected(1);
		// The range sent here returns as the first device information entry, "7".
		bed.sendRange(7);
		idle(2000);

		assertEquals(Communication.BtConnectionState.CONNECTED, activity.btCom.m_Connected);
		assertEquals(Arrays.asList("7", "Stand-in maker", "Model 1", "SN 0001", "HW 1.0", "FW 2.0", "SW 3.0"), Arrays.asList(Communication.strDeviceInfos));
		// The first settings frame recorded is 0102. The last key frame, 0004, shows that feedback
		// polling is running.
		assertEquals("0102", Helper.bytesToHex(bed.settingsFrames.get(0)));
		assertEquals("0004", hex(bed.keyFrames, -1));
	}

	@Test
	public void noOrMalformedAddressOpensTheScanner() {
		// Both an empty address and a malformed one open MySettings with BtSmartScanner as its
		// fragment.
		for (String address : new String[] {"", "not an address"}) {
			Settings.setDeviceMacAddress(address, app);
			Robolectric.buildActivity(MainActivity.class).setup();
			Intent scanner = shadowOf(app).getNextStartedActivity();
			assertEquals(MySettings.class.getName(), scanner.getComponent().getClassName());
			assertEquals(BtSmartScanner.class.getName(), scanner.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
		}
	}

	@Test
	public void heldKeySendsItsCodeUntilReleasedThenEndsTheBurst() throws Exception {
		MainActivity activity = startConnected(1);
		View headUp = viewTagged(activity.flipper, "key0x1");
		// Frames from the connection are cleared so that index 0 is the first frame of the press.
		bed.keyFrames.clear();

		touch(headUp, MotionEvent.ACTION_DOWN);
		assertTrue(headUp.isSelected());
		assertEquals(30, shadowOf(activity.vibra).getMilliseconds());
		// Real time is used, not looper time, because the frames come from the key timer's thread.
		run(500);
		int held = bed.keyFrames.size();
		touch(headUp, MotionEvent.ACTION_UP);
		// The 1500 ms let the release burst finish, and the 300 ms after it show that nothing more
		// is sent.
		run(1500);
		int afterBurst = bed.keyFrames.size();
		run(300);

		assertTrue("frames while held: " + held, held >= 4);
		assertEquals("040200000001", hex(bed.keyFrames, 0));
		assertEquals("040200000001", hex(bed.keyFrames, held - 1));
		assertEquals("040200000000", hex(bed.keyFrames, -1));
		// The burst after release is at least 10 frames; CommunicationTest counts 11 on an
		// undisturbed run.
		assertTrue(afterBurst - held >= 10);
		assertEquals(afterBurst, bed.keyFrames.size());
		assertFalse(headUp.isSelected());
	}

	@Test
	public void ledFeedbackLightsItsViewsAndOutOfRangeToasts() {
		MainActivity activity = startConnected(1);
		View light = viewTagged(activity.flipper, "nameUBB");

		// Status 0x0b with a last byte of 0x40 lights the view named UBB and raises the
		// out-of-range toast. Then 0x07 with 00 01 clears the bit again.
		bed.sendLedCode(5, 0x0b, 0x00, 0x03, 0x00, 0x01, 0x40);
		idle(10);
		assertTrue(light.isSelected());
		assertEquals(app.getString(R.string.toast_outOfRange), ShadowToast.getTextOfLatestToast());

		bed.sendLedCode(2, 0x07, 0x00, 0x01);
		idle(10);
		assertFalse(light.isSelected());
	}

	@Test
	public void flipTagShowsItsPageAndBackOnPageZeroCloses() {
		MainActivity activity = startConnected(1);
		View lock = viewTagged(activity.flipper, "flip1");

		// The page changes on DOWN; no UP is needed.
		touch(lock, MotionEvent.ACTION_DOWN);
		assertEquals(1, activity.flipper.getDisplayedChild());

		activity.flipper.setDisplayedChild(0);
		// Back on page 0 finishes the activity and closes the bed's GATT connection.
		activity.onBackPressed();
		idle(10);
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(bed.gatt).isClosed());
	}

	@Test
	public void lockTimeoutShowsTheLockPageAndHoldingLockUnlocks() {
		// the progress animation ends in its first frame, so its frames do not move the clock on
		ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
		MainActivity activity = startConnected(1);
		View lockButton = viewTagged(activity.flipper, "otherLock");

		// The lock timeout is stored in seconds, hence the factor of 1000.
		idle(MySettings.getLockTimeout(activity) * 1000L);
		assertEquals(1, activity.flipper.getDisplayedChild());

		ProgressBar progress = activity.findViewById(R.id.lockProgressBar);
		touch(lockButton, MotionEvent.ACTION_DOWN);
		// Holding for 2 s fills part of the bar. Releasing resets it to 0, and the lock page still
		// shows 5 s later.
		idle(2000);
		assertTrue(progress.getProgress() > 0);
		touch(lockButton, MotionEvent.ACTION_UP);
		assertEquals(0, progress.getProgress());
		idle(5000);
		assertEquals(1, activity.flipper.getDisplayedChild());

		touch(lockButton, MotionEvent.ACTION_DOWN);
		// Holding for the full unlock time returns to page 0.
		idle(MySettings.getUnlockTime(activity) * 1000L);
		assertEquals(0, activity.flipper.getDisplayedChild());
	}

	@Test
	public void touchRestartsAndPauseStopsTheLockCountdown() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		View headUp = viewTagged(activity.flipper, "key0x1");
		// In this timing, the touch at 20 s restarts the countdown. Page 0 still shows 20 s later,
		// and page 1 shows 30 s later.
		idle(20000);
		touch(headUp, MotionEvent.ACTION_DOWN);
		touch(headUp, MotionEvent.ACTION_UP);
		idle(20000);
		assertEquals(0, activity.flipper.getDisplayedChild());
		idle(10000);
		assertEquals(1, activity.flipper.getDisplayedChild());

		activity.flipper.setDisplayedChild(0);
		touch(headUp, MotionEvent.ACTION_DOWN);
		// Pausing with a key still held stops the countdown, so page 0 still shows a minute later.
		controller.pause();
		idle(60000);
		assertEquals(0, activity.flipper.getDisplayedChild());
	}

	@Test
	public void lockTimeoutLocksTheDeviceWhenAdmin() {
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// With an active device admin, the timeout locks the device through the keyguard and
		// leaves the flipper on page 0.
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminReceiver.class));
		MainActivity activity = startConnected(1);

		idle(MySettings.getLockTimeout(activity) * 1000L);
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
		assertEquals(0, activity.flipper.getDisplayedChild());
	}

	@Test
	public void torchLightsWhileHeld() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		MainActivity activity = startConnected(1);
		View torch = viewTagged(activity.flipper, "otherTorch");
		touch(torch, MotionEvent.ACTION_DOWN);
		// Without the camera permission, DOWN only asks for it and opens no camera.
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(((HandsetActivityBaseClass) activity).cam);
		touch(torch, MotionEvent.ACTION_UP);

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

		touch(torch, MotionEvent.ACTION_DOWN);
		Camera camera = ((HandsetActivityBaseClass) activity).cam;
		// Once permission is granted, DOWN opens the camera in torch flash mode with preview
		// running. UP or CANCEL releases it and clears cam.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());

		touch(torch, MotionEvent.ACTION_UP);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(((HandsetActivityBaseClass) activity).cam);

		touch(torch, MotionEvent.ACTION_DOWN);
		camera = ((HandsetActivityBaseClass) activity).cam;
		touch(torch, MotionEvent.ACTION_CANCEL);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void settingsButtonOpensSettings() {
		MainActivity activity = startConnected(1);
		touch(viewTagged(activity.flipper, "otherSettings"), MotionEvent.ACTION_DOWN);
		assertEquals(MySettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void demoModeMakesNoConnection() {
		bed = new BedController(1, true);
		Settings.setDeviceMacAddress(BedController.ADDRESS, app);
		Intent intent = new Intent(app, MainActivity.class).putExtra("de.drarorex.bluetooth.MainActivity.demoMode", true);
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle(4000);
		// In demo mode no GATT connection is opened and the scanner is not started, even though an
		// address is stored.
		assertTrue(shadowOf(bed.device).getBluetoothGatts().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void lostConnectionToastsAndOpensScannerButAskedForDisconnectDoesNot() {
		ActivityController<MainActivity> controller = connect(1);
		controller.pause();
		idle(100);
		// A pause disconnects on request, so no toast appears and the scanner does not open.
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		controller.get().btCom.setDemoMode(true);
		controller.get().btCom.setDemoMode(false);
		controller.resume();
		idle(4000);
		// A loss that was not asked for shows connection_failed and opens the scanner fragment.
		bed.loseConnection();
		idle(100);
		assertEquals(app.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(BtSmartScanner.class.getName(), shadowOf(app).getNextStartedActivity().getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
	}
}

