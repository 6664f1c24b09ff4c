/*
 * Drives the settings screens the way MainActivity and the header list open them. open builds
 * MySettings with the fragment class in EXTRA_SHOW_FRAGMENT and returns its first fragment,
 * keeping the activity in settings for header lists, menu clicks and finish checks. Tests change
 * or tap preferences and headers, then check stored values, started intents, toasts and dialogs,
 * sometimes building MainActivity afterwards to see a setting take effect. Bluetooth tests run
 * against BedController, whose answers arrive on the main looper, so they idle before checking.
 * logged is shared with SettingsRulesTest.
 */
package de.drarorex.bluetooth;

import static de.drarorex.bluetooth.ControlScreenTest.idle;
import static de.drarorex.bluetooth.ControlScreenTest.viewTagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import de.drarorex.dewert.LockHelper;
import de.drarorex.dewert.MainActivity;
import de.drarorex.dewert.MyGeneralPreferenceFragment;
import de.drarorex.dewert.MySettings;
import de.drarorex.dewert.R;
import de.drarorex.standin.BedController;

/** The settings screens, driven in MySettings as MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Holds the activity from the latest open or direct build; headers and the finish checks read
	 * it.
	 */
	private MySettings settings;

	/** MySettings opened on the given fragment, as MainActivity and the header list open it. */
	@SuppressWarnings("unchecked")
	private <F extends Fragment> F open(Class<F> fragment) {
		Intent intent = new Intent(app, MySettings.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		settings = Robolectric.buildActivity(MySettings.class, intent).setup().get();
		// The cast is unchecked, so a fragment of another class only fails at the caller's
		// assignment.
		return (F) settings.getFragmentManager().getFragments().get(0);
	}

	private void click(PreferenceFragment fragment, String key) {
		// Passing the screen runs the preference's own click handling, as a tap in the list does.
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
	}

	private List<PreferenceActivity.Header> headers() {
		List<PreferenceActivity.Header> headers = new ArrayList<>();
		// Calls onBuildHeaders directly, giving the header set without a click on the list.
		settings.onBuildHeaders(headers);
		return headers;
	}

	@Test
	public void headersOpenTheirFragmentsAndHomeReturnsToTheHeaderList() {
		// Built with no fragment extra, MySettings lists five headers: general, device and
		// scanner, then the licence and manual headers used in a later test.
		settings = Robolectric.buildActivity(MySettings.class).setup().get();
		List<PreferenceActivity.Header> headers = headers();
		assertEquals(5, headers.size());
		assertEquals(MyGeneralPreferenceFragment.class.getName(), headers.get(0).fragment);
		assertEquals(BtSmartDeviceSettings.class.getName(), headers.get(1).fragment);
		assertEquals(BtSmartScanner.class.getName(), headers.get(2).fragment);

		open(BtSmartScanner.class);
		// Home on a fragment screen restarts MySettings with no fragment extra, which is the
		// header list, and finishes the current activity.
		assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(MySettings.class.getName(), list.getComponent().getClassName());
		assertNull(list.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
		assertTrue(settings.isFinishing());

		// MySettings refuses a fragment class that is not one of its own, here the bare
		// PreferenceFragment.
		assertThrows(IllegalArgumentException.class, () -> open(PreferenceFragment.class));
	}

	@Test
	public void generalSettingsReachTheControlScreen() {
		PreferenceFragment general = open(MyGeneralPreferenceFragment.class);
		((SwitchPreference) general.findPreference("prefKey_vibration")).setChecked(false);
		((ListPreference) general.findPreference("prefKey_timeoutDelay")).setValue("10");
		((ListPreference) general.findPreference("prefKey_unlockTime")).setValue("1");
		((SwitchPreference) general.findPreference("prefKey_UBB")).setChecked(false);
		((ListPreference) general.findPreference("prefKey_guiVariant")).setValue("2");
		// The preferences write the default shared preferences, so the static getters see 10 and 1
		// at once.
		assertFalse(Settings.getVibrationEnabled(app));
		assertEquals(10, MySettings.getLockTimeout(app));
		assertEquals(1, MySettings.getUnlockTime(app));

		// A tap on the admin switch only starts the system request, so the switch stays off until
		// the policy manager reports the admin active.
		click(general, "prefKey_adminEnabled");
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());
		SwitchPreference admin = (SwitchPreference) general.findPreference("prefKey_adminEnabled");
		assertFalse(admin.isChecked());
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, DeviceAdminReceiver.class));
		// onResume reads the admin state again, which turns the switch on. A second tap removes
		// the admin at once, and the switch follows.
		general.onResume();
		assertTrue(admin.isChecked());
		click(general, "prefKey_adminEnabled");
		assertFalse(LockHelper.isAdminEnabled(app));
		assertFalse(admin.isChecked());

		// A new MainActivity reads the stored values. Variant 2 hides the Feet label, UBB off
		// shows nameNoUBB, and with vibration off a key press vibrates for 0 ms.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, viewTagged(main.flipper, "nameFeet").getVisibility());
		assertEquals(View.VISIBLE, viewTagged(main.flipper, "nameNoUBB").getVisibility());
		ControlScreenTest.touch(viewTagged(main.flipper, "key0x1"), android.view.MotionEvent.ACTION_DOWN);
		assertEquals(0, shadowOf(main.vibra).getMilliseconds());
	}

	@Test
	public void itemNumberPicksTheGuiVariantAndDemoEntryStartsDemoMode() {
		PreferenceFragment general = open(MyGeneralPreferenceFragment.class);
		// Screen item 1 is the GUI group, and its item 1 is the item number field. "3" selects a
		// variant that hides Torch and keeps Feet visible.
		PreferenceGroup gui = (PreferenceGroup) general.getPreferenceScreen().getPreference(1);
		((EditTextPreference) gui.getPreference(1)).setText("3");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, viewTagged(main.flipper, "nameTorch").getVisibility());
		assertEquals(View.VISIBLE, viewTagged(main.flipper, "nameFeet").getVisibility());

		// Screen item 2 starts MainActivity with the demoMode extra set to true.
		general.getPreferenceScreen().getPreference(2).performClick(general.getPreferenceScreen());
		Intent demo = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), demo.getComponent().getClassName());
		assertTrue(demo.getBooleanExtra("de.drarorex.bluetooth.MainActivity.demoMode", false));
	}

	@Test
	public void scannerListsTheBedOnceAndStoresTheChosenOne() {
		// Creating the BedController enables the adapter. The location permission is granted
		// before the scanner opens, so it scans instead of requesting it.
		BedController bed = new BedController(1, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BtSmartScanner scanner = open(BtSmartScanner.class);
		// Two advertisements from one address, at -65 and -95, each handled by an idle, must give
		// a single list entry.
		bed.advertise(-65);
		idle(10);
		bed.advertise(-95);
		idle(10);

		PreferenceCategory devices = (PreferenceCategory) scanner.findPreference("prefCat_devices");
		assertEquals(1, devices.getPreferenceCount());
		Preference found = devices.getPreference(0);
		assertEquals("Bed stand-in", found.getTitle());
		assertEquals(BedController.ADDRESS, found.getSummary());
		// The entry shows the name as its title and the address as its summary, and its icon level
		// is 0 after these two readings.
		assertEquals(0, found.getIcon().getLevel());

		// Choosing the bed stores its address and name, starts MainActivity and finishes the
		// settings.
		found.performClick(scanner.getPreferenceScreen());
		assertEquals(BedController.ADDRESS, Settings.getDeviceMacAddress(app));
		assertEquals("Bed stand-in", Settings.getDeviceName(app));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void scannerAsksForBluetoothAndForTheLocationPermission() {
		// Before any BedController enables the adapter, the scanner shows a toast asking for
		// Bluetooth.
		open(BtSmartScanner.class);
		assertEquals(app.getString(R.string.please_enable_bluetooth), ShadowToast.getTextOfLatestToast());

		new BedController(1, true);
		// With Bluetooth on but no location permission, the scanner requests
		// ACCESS_COARSE_LOCATION under R.id.permissionLocationId and shows the location hint in
		// the scanning summary.
		BtSmartScanner scanner = open(BtSmartScanner.class);
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(R.id.permissionLocationId, request.requestCode);
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
		assertEquals(app.getString(R.string.pref_summary_btSmartLocationHint), scanner.findPreference("prefKey_scanning").getSummary());
	}

	@Test
	public void deviceSettingsShowInformationAndRenameTheBed() {
		BedController bed = new BedController(1, true);
		Settings.setDeviceMacAddress(BedController.ADDRESS, app);
		Settings.setDeviceName("Bed stand-in", app);
		// Set before the fragment opens; element 1 becomes the summary of the third info entry.
		Communication.strDeviceInfos = new String[] {"7", "Stand-in maker"};
		BtSmartDeviceSettings device = open(BtSmartDeviceSettings.class);
		PreferenceCategory info = (PreferenceCategory) device.findPreference("prefKey_deviceInfo");
		assertEquals("Bed stand-in", info.getPreference(0).getSummary());
		assertEquals(app.getString(R.string.bt_range), info.getPreference(1).getTitle());
		assertEquals("Stand-in maker", info.getPreference(2).getSummary());

		EditTextPreference name = (EditTextPreference) device.findPreference("prefKey_deviceName");
		// The listener returns false, so the preference does not store the text itself. The
		// assertions below show that the fragment sets the text and summary after the rename has
		// run.
		assertFalse(name.getOnPreferenceChangeListener().onPreferenceChange(name, "Bedroom"));
		idle(2000);
		// 07 is the length of "Bedroom" and 04 the rename action, followed by the name's ASCII
		// bytes.
		assertEquals("0704426564726F6F6D", Helper.bytesToHex(bed.settingsFrames.get(bed.settingsFrames.size() - 1)));
		assertEquals("Bedroom", bed.device.getName());
		assertEquals("Bedroom", Settings.getDeviceName(app));
		assertEquals("Bedroom", name.getText());
		assertEquals("Bedroom", device.namePref.getSummary());
		assertTrue(shadowOf(bed.gatt).isClosed());
	}

	@Test
	public void firmwareFileGoesToTheDfuServiceWhoseBroadcastsAreLogged() {
		new BedController(1, true);
		Settings.setDeviceMacAddress(BedController.ADDRESS, app);
		Settings.setDeviceName("Bed stand-in", app);
		BtSmartDeviceSettings device = open(BtSmartDeviceSettings.class);
		// The firmware entry opens a chooser that wraps ACTION_GET_CONTENT.
		click(device, "prefKey_firmwareUpdate");
		ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		Uri file = Uri.parse("content://firmware/update.zip");
		// Returning a URI starts DfuService, passing the stored address, the stored name and the
		// URI as extras.
		device.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(file));
		Intent dfu = shadowOf(app).getNextStartedService();
		assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
		assertEquals(BedController.ADDRESS, dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
		assertEquals("Bed stand-in", dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME"));
		assertEquals(file, dfu.getParcelableExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI"));

		// The service is run on this URI and is expected to end in error 4098. The loop idles for
		// up to ten seconds of wall-clock time until that error line has been logged.
		Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
		String error = "MAC: " + BedController.ADDRESS + " - Error: 4098 - DFU FILE ERROR";
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !logged(Log.ERROR, error); ) {
			idle(10);
		}
		assertTrue(logged(Log.ERROR, error));
		// The service's start message also reaches the fragment's log, at VERBOSE.
		assertTrue(logged(Log.VERBOSE, "[DFU] DFU service started"));

		// With activity checking on, an intent no activity resolves cannot start, so the same tap
		// now ends in the file manager toast.
		shadowOf(app).checkActivities(true);
		click(device, "prefKey_firmwareUpdate");
		assertEquals(app.getString(R.string.toast_filemanager_required), ShadowToast.getTextOfLatestToast());
	}

	/** Whether the DFU receiver of BtSmartDeviceSettings logged the message at the level. */
	static boolean logged(int level, String message) {
		// Matches priority and exact message, and checks the tag only by prefix.
		return ShadowLog.getLogs().stream().anyMatch(item -> item.type == level && item.msg.equals(message)
				&& item.tag.startsWith(BtSmartDeviceSettings.class.getName()));
	}

	@Test
	public void licenceAndUserManualOpenFromTheirHeaders() {
		settings = Robolectric.buildActivity(MySettings.class).setup().get();
		List<PreferenceActivity.Header> headers = headers();
		// Header 3 shows a dialog that holds the licence text in exactly one view.
		settings.onHeaderClick(headers.get(3), 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ArrayList<View> licence = new ArrayList<>();
		dialog.getWindow().getDecorView().findViewsWithText(licence, app.getString(R.string.licence), View.FIND_VIEWS_WITH_TEXT);
		assertTrue(dialog.isShowing());
		assertEquals(1, licence.size());

		// Header 4 starts ACTION_VIEW on the R.string.userManual text.
		settings.onHeaderClick(headers.get(4), 4);
		Intent manual = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, manual.getAction());
		assertEquals(app.getString(R.string.userManual), manual.getDataString());
	}

	@Test
	public void notificationOpensTheControlScreenOnlyAsTaskRoot() {
		Intent intent = new Intent(app, NotificationActivity.class).putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", BedController.ADDRESS);
		// Created as task root, NotificationActivity starts MainActivity, passes the device
		// address extra on and finishes.
		NotificationActivity root = Robolectric.buildActivity(NotificationActivity.class, intent).create().get();
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(BedController.ADDRESS, main.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
		assertTrue(root.isFinishing());

		ActivityController<NotificationActivity> inTask = Robolectric.buildActivity(NotificationActivity.class, intent);
		// When it is not the task root, it starts nothing and only finishes.
		shadowOf(inTask.get()).setIsTaskRoot(false);
		inTask.create();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(inTask.get().isFinishing());
	}
}
