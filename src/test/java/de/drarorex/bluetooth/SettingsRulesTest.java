/*
 * Checks the rules beneath the settings screens by writing raw preference text and calling the
 * settings getters and helpers directly, and by driving the device settings fragment against a
 * BedController. The rename tests share the bed and device fields, so openDeviceSettings must run
 * first. rename then fires the name preference's change listener and lets the main looper run, so
 * the BedController's posted GATT answers arrive before the latest toast is read. The DFU test
 * sends broadcasts that the same fragment logs, and checks them with SettingsTest.logged.
 */
package de.drarorex.bluetooth;

import static de.drarorex.bluetooth.ControlScreenTest.idle;
import static de.drarorex.bluetooth.SettingsTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import de.drarorex.dewert.LockHelper;
import de.drarorex.dewert.MySettings;
import de.drarorex.dewert.R;
import de.drarorex.standin.BedController;

/** The rules under the settings: time ranges, admin states, GUI variants, renaming, DFU logging. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * commit writes synchronously, so the getter under test already sees the value.
	 */
	private void store(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	@Test
	public void lockTimeoutAndUnlockTimeFallBackOutsideTheirRangeOrOnBadText() {
		// Each pair is the stored text and the expected timeout. 0 and 30 are kept, while 31, -1
		// and the unparsable "soon" all fall back to 30. The stored text doubles as the assertion
		// message.
		String[][] timeouts = {{"0", "0"}, {"30", "30"}, {"31", "30"}, {"-1", "30"}, {"soon", "30"}};
		for (String[] t : timeouts) {
			store("prefKey_timeoutDelay", t[0]);
			assertEquals(t[0], Integer.parseInt(t[1]), MySettings.getLockTimeout(app));
		}
		// The unlock time keeps 0 and 10 but turns 11, -1 and the empty string into 5.
		String[][] unlockTimes = {{"0", "0"}, {"10", "10"}, {"11", "5"}, {"-1", "5"}, {"", "5"}};
		for (String[] t : unlockTimes) {
			store("prefKey_unlockTime", t[0]);
			assertEquals(t[0], Integer.parseInt(t[1]), MySettings.getUnlockTime(app));
		}
	}

	@Test
	public void adminIsAddedOnlyThroughTheSystemScreenAndRemovedAtOnce() {
		Activity activity = Robolectric.buildActivity(MySettings.class).setup().get();
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(app, DeviceAdminReceiver.class);

		// Switching the admin off while it is inactive succeeds and opens no screen, and lockNow
		// reports false with no admin active.
		assertTrue(LockHelper.trySetAdminEnabled(activity, false));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertFalse(LockHelper.lockNow(app));

		// Switching it on returns false because it only requests the system's add-admin screen.
		// That intent names the DeviceAdminReceiver component and carries the explanation string.
		assertFalse(LockHelper.trySetAdminEnabled(activity, true));
		Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(admin, add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(app.getString(R.string.adminEnableExplanation), add.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

		// Once the policy shadow reports the admin active, enabling returns true and starts no
		// second request.
		shadowOf(dpm).setActiveAdmin(admin);
		assertTrue(LockHelper.isAdminEnabled(app));
		assertTrue(LockHelper.trySetAdminEnabled(activity, true));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		assertTrue(LockHelper.trySetAdminEnabled(activity, false));
		assertFalse(LockHelper.isAdminEnabled(app));
	}

	@Test
	public void guiVariantIsLookedUpByItemNumberAndAnUnknownOneChangesNothing() {
		// With nothing stored, both names map to 0. The variant " 2 ", spaces included, still
		// resolves to {"Feet": 8]; 0 and 8 equal View.VISIBLE and View.GONE.
		assertEquals(Map.of("Feet", 0, "Torch", 0), GuiSelector.getGuiSettings(app));
		store("prefKey_guiVariant", " 2 ");
		assertEquals(Map.of("Feet", 8), GuiSelector.getGuiSettings(app));
		store("prefKey_guiVariant", "99");
		// An unknown item number gives an empty map, and the put below would throw on an immutable
		// map, so the map must be modifiable.
		Map<String, Integer> unknown = GuiSelector.getGuiSettings(app);
		assertTrue(unknown.isEmpty());
		unknown.put("UBB", 0);
	}

	private BedController bed;
	private BtSmartDeviceSettings device;

	/**
	 * Revision 1 with customSettings true offers the custom settings service, while false leaves
	 * only the new name service. The address and name are stored before the activity is built, so
	 * the fragment opens on this bed.
	 */
	private void openDeviceSettings(boolean customSettings) {
		bed = new BedController(1, customSettings);
		Settings.setDeviceMacAddress(BedController.ADDRESS, app);
		Settings.setDeviceName("Bed stand-in", app);
		Intent intent = new Intent(app, MySettings.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, BtSmartDeviceSettings.class.getName());
		device = (BtSmartDeviceSettings) Robolectric.buildActivity(MySettings.class, intent).setup().get().getFragmentManager().getFragments().get(0);
	}

	/**
	 * Calls the listener as a confirmed edit dialog would, then idles for 2000 so the posted
	 * connection and write answers complete. The toast returned may come from an earlier call if
	 * this one shows none.
	 */
	private String rename(String name) {
		EditTextPreference pref = (EditTextPreference) device.findPreference("prefKey_deviceName");
		pref.getOnPreferenceChangeListener().onPreferenceChange(pref, name);
		idle(2000);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void renameFrameCarriesLengthAndActionAndAllowsEighteenBytes() {
		openDeviceSettings(true);
		// An empty name is refused with a toast. Renaming to the stored name shows no further
		// toast and opens no GATT connection.
		assertEquals(app.getString(R.string.toast_rename_nameMayNotBeEmpty), rename(""));
		rename("Bed stand-in");
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(shadowOf(bed.device).getBluetoothGatts().isEmpty());

		// Under the custom settings service 19 bytes are too long, and the stored name stays.
		assertEquals(app.getString(R.string.toastBtNameTooLong), rename("nineteen-byte-name!"));
		assertEquals("Bed stand-in", Settings.getDeviceName(app));
		rename("eighteen-byte-name");
		// The frame is length byte 0x12 (18), action 0x04, then the name bytes, 20 bytes in all.
		assertEquals("1204" + Helper.bytesToHex("eighteen-byte-name".getBytes()), Helper.bytesToHex(bed.settingsFrames.get(bed.settingsFrames.size() - 1)));
		assertEquals("eighteen-byte-name", Settings.getDeviceName(app));

		EditTextPreference pref = (EditTextPreference) device.findPreference("prefKey_deviceName");
		// Write status 1 makes the rename fail: the failure toast shows, the earlier name is kept
		// and the connection is closed.
		pref.getOnPreferenceChangeListener().onPreferenceChange(pref, "Failing");
		shadowOf(bed.gatt).setWriteCharacteristicResult(1);
		idle(2000);
		assertEquals(app.getString(R.string.text_device_rename_failed), ShadowToast.getTextOfLatestToast());
		assertEquals("eighteen-byte-name", Settings.getDeviceName(app));
		assertTrue(shadowOf(bed.gatt).isClosed());
	}

	@Test
	public void renameWorksWithNoCachedNameAndFailsOutOfRange() {
		openDeviceSettings(true);
		shadowOf(bed.device).setName(null);
		rename("Renamed");
		assertEquals("Renamed", Settings.getDeviceName(app));

		// Out of range, the connection is answered with status 133 and disconnected, which ends in
		// the failure toast.
		bed.inRange = false;
		assertEquals(app.getString(R.string.text_device_rename_failed), rename("Far away"));
		assertTrue(shadowOf(bed.gatt).isClosed());
		assertEquals("Renamed", Settings.getDeviceName(app));
	}

	@Test
	public void newNameServiceTakesTheBareNameUpToTwentyBytes() {
		// Without custom settings, 21 bytes are refused and 20 are written as the bare name, with
		// no length or action bytes.
		openDeviceSettings(false);
		assertEquals(app.getString(R.string.toastBtNameTooLong), rename("twenty-one-byte-name!"));
		rename("twenty-byte-name-ok!");
		assertEquals("twenty-byte-name-ok!", new String(bed.settingsFrames.get(bed.settingsFrames.size() - 1)));
		assertEquals("twenty-byte-name-ok!", bed.device.getName());
		assertEquals("twenty-byte-name-ok!", Settings.getDeviceName(app));
	}

	@Test
	public void dfuLogLevelsMapToAndroidLogLevels() {
		openDeviceSettings(true);
		// Each pair is a DFU log level and the expected Android priority. Level 7, which matches
		// none of the other rows, is logged as ASSERT.
		int[][] levels = {{0, Log.DEBUG}, {1, Log.VERBOSE}, {5, Log.INFO}, {10, Log.VERBOSE}, {15, Log.WARN}, {20, Log.ERROR}, {7, Log.ASSERT}};
		for (int[] level : levels) {
			Intent log = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG")
					.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_LEVEL", level[0])
					.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO", "level " + level[0]);
			// sendBroadcast delivers on the main looper, so nothing is logged before idle(10).
			LocalBroadcastManager.getInstance(app).sendBroadcast(log);
		}
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS")
				.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 42));
		idle(10);
		for (int[] level : levels) {
			assertTrue("level " + level[0], logged(level[1], "level " + level[0]));
		}
		assertTrue(logged(Log.VERBOSE, "DFU progress: 42"));
	}
}
