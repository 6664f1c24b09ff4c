/*
 * These tests cover the rules below the control screen using a demo-mode MainActivity, which has
 * views and callbacks but no Bluetooth connection. Feedback frames go straight into
 * btCallback.setNewFeedback. View levels are read after setMask combines ledCode, segCode and the
 * held key code, and tags are parsed by building ViewSettings directly. The touch test records
 * each call through its own ViewSettingsCallback, and the last tests cover ManualTaskList order
 * and Helper.bytesToHex.
 */
package de.drarorex.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import de.drarorex.dewert.MainActivity;
import de.drarorex.dewert.R;

/** The rules under the control screen: feedback frames, view levels, view tags, the task list. */
@RunWith(RobolectricTestRunner.class)
public class HandsetRulesTest {

	private MainActivity demo() {
		// The demoMode extra keeps MainActivity from connecting.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("de.drarorex.bluetooth.MainActivity.demoMode", true);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Each value is cast to byte, so values up to 0xFF fit.
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void feedbackCommandsSetClearAndToggleLedBits() {
		MainActivity activity = demo();
		// In revision 1 a frame is a length byte, a command byte, and then that many data bytes.
		activity.btCom.protocolRevision = 1;
		Communication.BtCallback feedback = activity.btCallback;

		// Command 0x06 with data 02 05 sets ledCode to 0x205.
		feedback.setNewFeedback(bytes(2, 0x06, 0x02, 0x05));
		assertEquals(0x205, activity.ledCode);
		// Traced: 0x205 keeps its 0x200 bit and takes 0x11, the bits 0x13 and 0x11 share, giving
		// 0x211. The last data byte, 0x40, becomes segCode.
		feedback.setNewFeedback(bytes(5, 0x0b, 0x00, 0x13, 0x00, 0x11, 0x40));
		assertEquals("status keeps bit 0x200, takes LED bits under the mask", 0x211, activity.ledCode);
		assertEquals(0x40, activity.segCode);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_outOfRange), ShadowToast.getTextOfLatestToast());
		// Command 0x07 with data 00 01 clears bit 0x1, so 0x211 becomes 0x210.
		feedback.setNewFeedback(bytes(2, 0x07, 0x00, 0x01));
		assertEquals(0x210, activity.ledCode);
		// Command 0x09 with data 02 00 removes 0x200, leaving 0x010.
		feedback.setNewFeedback(bytes(2, 0x09, 0x02, 0x00));
		assertEquals(0x010, activity.ledCode);
		// Toggle 0x08 with data 00 11 flips bits 0x10 and 0x1, so 0x010 becomes 0x001.
		feedback.setNewFeedback(bytes(2, 0x08, 0x00, 0x11));
		assertEquals(0x001, activity.ledCode);
		feedback.setNewFeedback(bytes(6, 0x08, 0, 0, 0, 0, 0, 0x01));
		assertEquals("a 6-byte toggle is ignored", 0x001, activity.ledCode);
		feedback.setNewFeedback(bytes(4, 0x06, 0x01, 0x00));
		assertEquals("a frame shorter than its length is ignored", 0x001, activity.ledCode);
		feedback.setNewFeedback(bytes(1, 0x06, 0x02));
		assertEquals("a frame under 4 bytes is ignored", 0x001, activity.ledCode);
	}

	@Test
	public void revisionZeroFeedbackHasAThreeByteHeader() {
		MainActivity activity = demo();
		// After the three-byte header, command 06 with data 00 05 sets ledCode to 0x5.
		activity.btCallback.setNewFeedback(bytes(0x03, 0x00, 0x06, 0x00, 0x05));
		assertEquals(0x5, activity.ledCode);
	}

	@Test
	public void setMaskGivesEachViewItsLevelFromLedStatusAndKeyBits() {
		MainActivity activity = demo();
		ImageView led = new ImageView(activity);
		led.setImageResource(R.drawable.led);
		led.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
		led.setTag("ledMask0x6;statusMask0x40;keyMask0x100");
		FrameLayout group = new FrameLayout(activity);
		group.addView(led);
		ImageView plain = new ImageView(activity);
		plain.setBackgroundResource(R.drawable.led);
		plain.setTag("ledMask0x2");
		group.addView(plain, 10, 10);
		ViewSettings.initViews(group, 1440, 1f, activity.viewSettingsCallback);

		activity.ledCode = 0x3;
		activity.segCode = 0x41;
		activity.btCom.addKeycode(0x300);
		activity.btCom.stopSendKeyTimerTask();
		// Traced: (0x3 & 0x6) | (0x41 & 0x40) | (0x300 & 0x100) = 0x2 | 0x40 | 0x100 = 0x142. The
		// plain view gets 0x3 & 0x2 = 0x2 on its background, since it has no image.
		activity.setMask();
		assertEquals(0x142, led.getDrawable().getLevel());
		assertEquals(0x2, plain.getBackground().getLevel());
		// A nonzero level marks the view selected.
		assertTrue(led.isSelected());

		activity.ledCode = 0x1;
		activity.segCode = 0;
		activity.btCom.setKeycode(0);
		activity.setMask();
		// Here 0x1 & 0x6, 0 & 0x40 and 0 & 0x100 are all zero, so the level is 0 and the view is
		// no longer selected.
		assertEquals(0, led.getDrawable().getLevel());
		assertFalse(led.isSelected());
	}

	@Test
	public void viewTagsAreParsedAndSizesScaledFromTheOriginals() {
		MainActivity activity = demo();
		Button button = new Button(activity);
		button.setLayoutParams(new ViewGroup.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT));
		button.setPadding(10, 20, 30, 40);
		button.setTag("keyMask0xFFFFFFFF;key0x10;ledMask0x4;statusMask0x8;flip2;show3;otherTorch;nameFeet;noResize");
		ViewSettings vs = new ViewSettings(button, activity.viewSettingsCallback);
		// 0xFFFFFFFF does not fit a positive int and is kept as -1, with all bits set.
		assertEquals(-1, vs.keyMask);
		assertEquals(0x10, vs.keyCode);
		assertEquals(0x4, vs.ledMask);
		assertEquals(0x8, vs.statusMask);
		assertEquals(2, vs.flipTarget);
		assertEquals(3, vs.showTarget);
		assertEquals("Torch", vs.otherButton);
		assertEquals("Feet", vs.name);
		assertTrue(vs.noResize);

		button.setTag("key0x1");
		vs = new ViewSettings(button, activity.viewSettingsCallback);
		// Traced: 1080/720 = 1.5, so width 100 becomes 150, left padding 10 becomes 15 and bottom
		// padding 40 becomes 60. The second call scales from the stored originals again, not from
		// 150.
		vs.apply(button, 1080, 720);
		vs.apply(button, 1080, 720);
		assertEquals("scaled once from the original width", 150, button.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, button.getLayoutParams().height);
		assertEquals(15, button.getPaddingLeft());
		assertEquals(60, button.getPaddingBottom());

		vs.name = "Feet";
		activity.viewSettingsCallback.guiMap.put("Feet", 42);
		vs.apply(button, 720, 720);
		// A value that is not a visibility constant, here 42, leaves the view visible; GONE from
		// guiMap is applied.
		assertEquals("an unknown visibility is ignored", View.VISIBLE, button.getVisibility());
		activity.viewSettingsCallback.guiMap.put("Feet", View.GONE);
		vs.apply(button, 720, 720);
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void viewTouchesPressAndReleaseKeysUnlessTheGestureTakesThem() {
		List<String> calls = new ArrayList<>();
		ViewSettingsCallback callback = new ViewSettingsCallback() {
			public void addKeycode(int keyCode) {
				calls.add("add" + keyCode);
			}

			public void removeKeycode(int keyCode) {
				calls.add("remove" + keyCode);
			}

			public void flipToPage(int pageNumber) {
				calls.add("flip" + pageNumber);
			}

			public void otherButtonTouched(String actionName, MotionEvent e) {
				calls.add(actionName);
			}

			public boolean preTouchEvent(MotionEvent e) {
				// MOVE is claimed for the gesture, so the key sees no MOVE, yet onTouch still
				// reports it handled.
				return e.getAction() == MotionEvent.ACTION_MOVE;
			}
		};
		View view = new View(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
		view.setTag("key0x4");
		ViewSettings keys = new ViewSettings(view, callback);
		// DOWN adds 4, MOVE is taken by preTouchEvent, and CANCEL removes 4 as an UP would.
		keys.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(keys.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
		keys.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		view.setTag("flip1;otherTorch");
		// With both flip1 and otherTorch in the tag, DOWN records only flip1 and no Torch call.
		new ViewSettings(view, callback).onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));

		// a plain image view with only a background, touched through its parent
		FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
		ImageView image = new ImageView(RuntimeEnvironment.getApplication());
		image.setBackgroundColor(0xFF808080);
		image.setTag("key0x8");
		frame.addView(image, 10, 10);
		ViewSettings.initViews(frame, 600, 1f, callback);
		// The frame is measured and laid out so that the touch at (1,1) lands on the image, which
		// has only a background.
		frame.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, 10, 10);
		ControlScreenTest.touch(frame, MotionEvent.ACTION_DOWN);
		ControlScreenTest.touch(frame, MotionEvent.ACTION_UP);
		assertEquals(List.of("add4", "remove4", "flip1", "add8", "remove8"), calls);
	}

	@Test
	public void taskListRunsTheFirstTaskAtOnceAndEachNextOnRequest() {
		List<Integer> ran = new ArrayList<>();
		ManualTaskList tasks = new ManualTaskList();
		tasks.addTask(() -> ran.add(1));
		tasks.addTask(() -> ran.add(2));
		// Adding to an empty list runs the task at once; the second task waits for runNextTask.
		assertEquals(List.of(1), ran);
		tasks.runNextTask();
		assertEquals(List.of(1, 2), ran);
		tasks.runNextTask();
		// A call with no task left throws IndexOutOfBoundsException.
		assertThrows(IndexOutOfBoundsException.class, tasks::runNextTask);
	}

	@Test
	public void bytesToHexWritesTwoUpperCaseDigitsPerByte() {
		// Each byte gives two upper-case digits, with a leading zero for 0x0A.
		assertEquals("0AFF", Helper.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
	}
}
