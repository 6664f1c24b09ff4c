/*
 * Each test connects a Communication to a BedController of a chosen protocol revision and then
 * checks the frames the bed recorded in keyFrames. connect clears the setup frames before a test
 * sends anything. stopKeyTimer stops the key timer and idles the main looper before a test reads
 * key state, so the tests see a settled state.
 */
package de.drarorex.bluetooth;

import static de.drarorex.bluetooth.ControlScreenTest.hex;
import static de.drarorex.bluetooth.ControlScreenTest.idle;
import static de.drarorex.bluetooth.ControlScreenTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.drarorex.standin.BedController;

/** Communication's key frames and their sending rules, on a connection to the bed stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

	private BedController bed;

	/**
	 * The 2000 ms of idling let the connection setup finish on the main looper. Clearing keyFrames
	 * afterwards keeps setup frames out of the indexes the tests assert.
	 */
	private Communication connect(BedController bed) {
		Application app = RuntimeEnvironment.getApplication();
		this.bed = bed;
		Settings.setDeviceMacAddress(BedController.ADDRESS, app);
		Communication.BtCallback callback = new Communication.BtCallback() {
			public void setNewFeedback(byte[] bNew) {
			}

			public void toast(int resId) {
			}

			public void onConnected() {
			}
		};
		callback.context = app;
		Communication communication = new Communication(callback);
		communication.connect();
		idle(2000);
		bed.keyFrames.clear();
		return communication;
	}

	@Test
	public void revisionZeroFrameCarriesAddressCommandAndChecksum() {
		Communication communication = connect(new BedController(0, true));
		communication.sendKeycode(0x00000001L);
		communication.sendKeycode(0x12345678L);
		// In revision 0 the four key-code bytes follow a three-byte prefix, high byte first, and a
		// last byte closes the frame.
		assertEquals("E5FE160000000105", hex(bed.keyFrames, 0));
		assertEquals("E5FE1612345678F2", hex(bed.keyFrames, 1));
		assertEquals(0, communication.protocolRevision);
	}

	@Test
	public void revisionOneFrameHasLengthAndButtonCommand() {
		Communication communication = connect(new BedController(1, true));
		communication.sendKeycode(0x12345678L);
		// In revision 1 the frame is the bytes 04 and 02, then the key code, with nothing after
		// it.
		assertEquals("040212345678", hex(bed.keyFrames, 0));
	}

	/**
	 * Stops the key timer from its own thread, so a tick that is still sending ends first, then
	 * lets the bed answer the writes.
	 */
	private static void stopKeyTimer(Communication communication) throws Exception {
		Field timer = Communication.class.getDeclaredField("m_cHoldTimer");
		timer.setAccessible(true);
		CountDownLatch stopped = new CountDownLatch(1);
		((Timer) timer.get(communication)).schedule(new TimerTask() {
			public void run() {
				communication.stopSendKeyTimerTask();
				stopped.countDown();
			}
		}, 0);
		// java.util.Timer runs its tasks in order on one thread, so the latch opens only after any
		// earlier tick has returned.
		stopped.await();
		idle(0);
	}

	@Test
	public void keysAreAddedAndRemovedBitwiseAndOnlyChangesAreSentAtOnce() throws Exception {
		Communication communication = connect(new BedController(1, true));
		communication.addKeycode(0x2);
		communication.addKeycode(0x4);
		// Adding a key already held leaves the code at 0x6, since keys are ORed in.
		communication.addKeycode(0x4);
		stopKeyTimer(communication);
		assertEquals(0x6, communication.getKeycode());
		communication.removeKeycode(0x2);
		stopKeyTimer(communication);
		assertEquals(0x4, communication.getKeycode());
		int sent = bed.keyFrames.size();
		// Setting the code already held sends nothing, so the frame count stays the same.
		communication.setKeycode(0x4);
		assertEquals(sent, bed.keyFrames.size());
		assertEquals("040200000002", hex(bed.keyFrames, 0));
		// The 0x6 frame may be a timer tick, so its position is not fixed; only the first and last
		// are.
		assertTrue(bed.keyFrames.stream().anyMatch(f -> Helper.bytesToHex(f).equals("040200000006")));
		assertEquals("040200000004", hex(bed.keyFrames, -1));
	}

	@Test
	public void overrunProtectionDropsFramesWhileFourAreUnanswered() {
		Communication communication = connect(new BedController(1, true));
		for (int i = 0; i < 6; i++) {
			communication.sendKeycode(i);
		}
		// Only four of the six frames, codes 0 to 3, go out while none is answered.
		assertEquals(4, bed.keyFrames.size());

		// Ten milliseconds of looper time let the bed answer, so code 7 is sent as the fifth
		// frame.
		idle(10);
		communication.sendKeycode(7);
		assertEquals("040200000007", hex(bed.keyFrames, 4));

		communication.useOverrunProtection = false;
		for (int i = 0; i < 6; i++) {
			communication.sendKeycode(i);
		}
		// Without protection all six are sent: the 5 earlier frames plus 6 make 11.
		assertEquals(11, bed.keyFrames.size());
	}

	@Test
	public void specialKeyIsSentForItsTimeoutLessOneTickThenTheBurstEnds() throws Exception {
		Communication communication = connect(new BedController(1, true));
		communication.setSpecialKey(0x8, 5);
		run(2500);
		// Byte 5 is the low key-code byte of a revision 1 frame. A timeout of 5 gives 4 such
		// frames, one tick fewer.
		int special = (int) bed.keyFrames.stream().filter(f -> f[5] == 0x8).count();
		assertEquals(4, special);
		assertEquals("040200000000", hex(bed.keyFrames, -1));
		// The 4 special frames are followed by 11 more, and the last of them is all zero.
		assertEquals(4 + 11, bed.keyFrames.size());
	}

	@Test
	public void bedWithoutDeviceInformationIsStillPolledAndTakesANewName() {
		BedController bed = new BedController(1, true);
		// Removing the device information service checks that polling and renaming work without
		// it.
		bed.services.removeIf(s -> s.getUuid().equals(Communication.uuidServiceDeviceInfo));
		Communication communication = connect(bed);
		idle(2000);
		assertEquals("0004", hex(bed.keyFrames, -1));

		communication.setDeviceName("Renamed");
		idle(10);
		assertEquals("Renamed", bed.device.getName());
	}
}
