/*
 * Shows a settings screen for the paired Bluetooth LE device, renames that device over GATT and
 * starts a firmware update through the DFU service. A rename starts in the name preference's
 * change listener, which stores newDeviceName and calls connectGatt. Once connected, service
 * discovery runs after a delay, onServicesDiscovered writes the name to one of two
 * characteristics, and onCharacteristicWrite saves the result. Every failure or finish posts
 * disconnectRunnable. For firmware, a file picker result reaches onActivityResult, which starts
 * DfuService, and a static receiver logs DFU broadcasts while it is registered between onResume
 * and onPause.
 */
package de.drarorex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.error.GattError;

public class BtSmartDeviceSettings extends PreferenceFragment {

	/**
	 * Set by the change listener before connecting and read later by the GATT callbacks, so a
	 * second rename started mid-flow replaces the value those callbacks write.
	 */
	protected String newDeviceName;
	/**
	 * Built in onCreate, and its summary is refreshed after a successful write.
	 */
	protected Preference namePref;

	/**
	 * Cached in onCreate so the GATT callbacks can reach the UI thread without calling
	 * getActivity.
	 */
	protected Activity activity = null;
	/**
	 * Holds the client returned by connectGatt; the delayed discovery reads this field rather than
	 * the callback's gatt argument.
	 */
	protected BluetoothGatt bluetoothGatt = null;

	/**
	 * Every terminal path after the connection posts this. It disconnects, then closes to release
	 * the client, and clears the field so the next rename's connectGatt result replaces it.
	 */
	protected Runnable disconnectRunnable = new Runnable() {
		public void run() {

			if (bluetoothGatt != null) {
				bluetoothGatt.disconnect();
				bluetoothGatt.close();
			}
			bluetoothGatt = null;
		}
	};

	/**
	 * GATT callbacks run on a Bluetooth binder thread, so each UI update here goes through
	 * runOnUiThread or Helper.makeToastOnUiThread.
	 */
	protected final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			super.onConnectionStateChange(gatt, status, newState);

			switch (newState) {
			case (BluetoothProfile.STATE_CONNECTED):
				// Discovery runs on the main looper 600 ms after the connect event. If it cannot
				// start, the link is torn down; otherwise the flow continues in
				// onServicesDiscovered.
				Handler handler = new Handler(getActivity().getMainLooper());
				handler.postDelayed(new Runnable() {
					public void run() {
						boolean success = bluetoothGatt.discoverServices();

						if (!success) {
							Helper.myLogger("renaming: starting service discovery failed...");
							activity.runOnUiThread(disconnectRunnable);
						}
					}
				}, 600);
				break;
			case (BluetoothProfile.STATE_CONNECTING):
				Helper.myLogger("renaming: connecting...");
				break;
			// The link failed or dropped, e.g. out of range. The client is closed here, and the
			// field is kept, because a pending discovery may still use it.
			case (BluetoothProfile.STATE_DISCONNECTED):
				Helper.makeToastOnUiThread(activity, R.string.text_device_rename_failed);
				gatt.close();
				Helper.myLogger("renaming: disconnected...");
				break;
			case (BluetoothProfile.STATE_DISCONNECTING):
				Helper.myLogger("renaming: disconnecting...");
				break;
			// Any state value not listed above counts as a failed rename and closes the
			// connection.
			default:
				Helper.makeToastOnUiThread(getActivity(),
						R.string.text_device_rename_failed);
				activity.runOnUiThread(disconnectRunnable);
				Helper.myLogger("renaming: connection failed...");
				break;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			// These two flags pick the outcome. A name that is too long gives its own toast, and
			// no write started gives a generic failure. A started write waits for
			// onCharacteristicWrite, which disconnects.
			boolean writeSuccessful = false;
			boolean nameTooLong = false;

			if (status == BluetoothGatt.GATT_SUCCESS) {
				BluetoothGattService serviceCustomSettings = gatt
						.getService(Communication.uuidServiceCustomSettings);

				if (serviceCustomSettings != null) {

					BluetoothGattCharacteristic charCustomSettingsData = serviceCustomSettings
							.getCharacteristic(Communication.uuidCharacteristicCustomSettingsData);

					if (charCustomSettingsData != null) {

						// getBytes uses the platform default charset, and the limit counts bytes,
						// not characters. For example, "Küche" is 6 bytes, so data becomes 8
						// bytes: length 6, action 4, then the 6 name bytes.
						byte utf8data[] = newDeviceName.getBytes();

						// two header bytes (length, action) leave room for 18 name bytes
						if (utf8data.length <= 18) {

							byte data[] = new byte[utf8data.length + 2];

							data[0] = (byte) utf8data.length;
							data[1] = 4;

							for (int i = 0; i < utf8data.length; i++) {
								data[i + 2] = utf8data[i];
							}

							charCustomSettingsData.setValue(data);

							writeSuccessful = gatt
									.writeCharacteristic(charCustomSettingsData);
						} else {
							nameTooLong = true;
						}
					}
				} else { // no custom settings service, fall back to the new-name service

					BluetoothGattService newNameService = gatt
							.getService(Communication.uuidServiceNewName);

					if (newNameService != null) {
						BluetoothGattCharacteristic newNameCharacteristic = newNameService
								.getCharacteristic(Communication.uuidCharacteristicNewName);

						if (newNameCharacteristic != null) {
							// This path writes the bare string with no header, so its limit is
							// 0x14 (20) bytes instead of 18.
							if (newDeviceName.getBytes().length > 0x14) {
								nameTooLong = true;
							} else {
								newNameCharacteristic.setValue(newDeviceName);
								writeSuccessful = gatt
										.writeCharacteristic(newNameCharacteristic);
							}
						}
					}
				}
			}

			// A failed discovery status, a missing service or a missing characteristic leaves both
			// flags false and lands in the generic failure branch.
			if (nameTooLong) {
				Helper.makeToastOnUiThread(activity,
						R.string.toastBtNameTooLong);
				activity.runOnUiThread(disconnectRunnable);
				Helper.myLogger("renaming: name too long...");

			} else if (writeSuccessful == false) {
				Helper.makeToastOnUiThread(activity,
						R.string.text_device_rename_failed);
				activity.runOnUiThread(disconnectRunnable);
				Helper.myLogger("renaming: service discovery failed...");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);

			// Only on success are the summary, the editable text and the stored name changed. Both
			// outcomes disconnect afterwards.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						namePref.setSummary(newDeviceName);
						EditTextPreference deviceNamePref = 
								(EditTextPreference) findPreference("prefKey_deviceName");

						deviceNamePref.setText(newDeviceName);

						Settings.setDeviceName(newDeviceName, activity);
					}
				});
			} else {
				Helper.makeToastOnUiThread(getActivity(),
						R.string.text_device_rename_failed);
				Helper.myLogger("renaming: write failed...");
			}
			activity.runOnUiThread(disconnectRunnable);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref_bt_smart_device_settings);

		setHasOptionsMenu(true);

		// Assumes the fragment is attached here; the activity field is used from this point on.
		activity = getActivity();

		// show name and deviceInfos
		PreferenceCategory prefCategory = (PreferenceCategory) findPreference("prefKey_deviceInfo");

		namePref = new Preference(activity);
		namePref.setTitle(R.string.bt_device_name);
		namePref.setSummary(Settings.getDeviceName(activity));

		prefCategory.addPreference(namePref);

		// Entries pair by index with the nameDeviceInfo string resources. The loop stops at the
		// shorter array, and null entries add no row.
		final String deviceInfos[] = Communication.strDeviceInfos;

		if (deviceInfos != null && deviceInfos.length > 0) {
			for (int i = 0; i < deviceInfos.length
					&& i < Communication.nameDeviceInfo.length; i++) {
				if (deviceInfos[i] != null) {
					final Preference pref = new Preference(activity);
					pref.setTitle(activity.getString(Communication.nameDeviceInfo[i]));

					pref.setSummary(deviceInfos[i]);

					prefCategory.addPreference(pref);
				}
			}
		}

		EditTextPreference deviceNamePref = 
			(EditTextPreference) findPreference("prefKey_deviceName");

		deviceNamePref.setText(Settings.getDeviceName(activity));

		deviceNamePref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							final Object newValue) {

						newDeviceName = (String) newValue;

						// Returning false rejects the edit, so the preference keeps its current
						// text.
						if (newDeviceName.isEmpty()) { 
							Helper.myLogger("renaming: new name is empty...");
							Helper.makeToastOnUiThread(activity,
									R.string.toast_rename_nameMayNotBeEmpty);
							return false;
						}

						// Returning true lets the preference store the identical value without any
						// Bluetooth traffic.
						if (newDeviceName.equals(Settings.getDeviceName(activity))) {
							Helper.myLogger("renaming: new and stored name are equal - no need to rename...");
							return true;
						}

						// The rename itself runs asynchronously. Because the listener returns
						// false, the edit box keeps the old name until onCharacteristicWrite sets
						// it.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								final BluetoothManager bluetoothManager = (BluetoothManager) activity
										.getSystemService(Context.BLUETOOTH_SERVICE);

								final BluetoothAdapter bluetoothAdapter = bluetoothManager
										.getAdapter();

								final BluetoothDevice bluetoothDevice = bluetoothAdapter
										.getRemoteDevice(Settings
												.getDeviceMacAddress(activity));

								// getName is the name the adapter reports for this address. If it
								// is null, equals is false and a connection is attempted.
								if (newValue.equals(bluetoothDevice.getName())) {
									Helper.myLogger("renaming: new and old name are equal - no need to rename...");
								} else {
									// autoConnect false requests a direct connection attempt, and
									// the returned client replaces the field.
									bluetoothGatt = bluetoothDevice.connectGatt(
										activity,
										false, 
										gattCallback);

									Helper.myLogger("renaming: trying to connect to device...");
								}
							}
						});  
						return false;
					}
				});

		/*********************** firmware update control ***************************/

		Preference firmwareUpdatePref = findPreference("prefKey_firmwareUpdate"); 

		// The showFirmwareUpload resource decides whether the firmware entry is removed or wired
		// to the file picker.
		if (!activity.getResources().getBoolean(R.bool.showFirmwareUpload)) {

			PreferenceCategory devSettings = (PreferenceCategory) 
					findPreference("prefCat_deviceSettings");

			devSettings.removePreference(firmwareUpdatePref);

		} else {

			firmwareUpdatePref
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						@Override
						public boolean onPreferenceClick(Preference preference) {

							// Any MIME type is offered; CATEGORY_OPENABLE limits results to
							// content the resolver can open as a stream.
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("*/*");
							intent.addCategory(Intent.CATEGORY_OPENABLE);

							try {
								startActivityForResult(Intent.createChooser(intent,
										activity.getString(R.string.select_file_hint)),
										FILE_SELECT_CODE);
							} catch (ActivityNotFoundException ex) {
								// Without an app that can pick files, only a toast is shown.
								if (activity != null) {
									Toast.makeText(activity,
											R.string.toast_filemanager_required,
											Toast.LENGTH_SHORT).show();
								}
							}
							return true;
						}
					});
		}
	}  

	/**
	 * Request code sent with the picker intent and matched in onActivityResult.
	 */
	protected static final int FILE_SELECT_CODE = 42;

	/**
	 * Handling of file selection
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case FILE_SELECT_CODE:

			// A cancelled or failed pick starts nothing.
			if (resultCode == Activity.RESULT_OK) {
				// Get the Uri of the selected file
				Uri uri = data.getData();
				Log.d("Firmware - ", uri.getEncodedPath());
				Helper.myLogger(" File PATH: " + uri.getEncodedPath());

				// call nordic dfu service
				final Intent dfuService = new Intent(activity,
						DfuService.class);

				// The extras use the DFU library's string keys. The target address and name come
				// from Settings, the file is sent as a zip, and TYPE_AUTO lets the service detect
				// the image types inside.
				dfuService
						.putExtra(
								"no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS",
								Settings.getDeviceMacAddress(activity));
				dfuService.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME",
						Settings.getDeviceName(activity));
				dfuService.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE",
						"application/zip");
				dfuService.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", DfuBaseService.TYPE_AUTO);
				dfuService.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_URI", uri);

				activity.startService(dfuService);
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Pairs with the unregister in onPause, so DFU broadcasts are logged only while this
		// screen is in front.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mDfuUpdateReceiver);
	}

	/**
	 * Lists the three DFU broadcast actions the receiver below handles.
	 */
	private static IntentFilter makeDfuUpdateIntentFilter() {

		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
		intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");

		return intentFilter;
	}

	/**
	 * BroadcastReceiver for Dfu Updates
	 */
	private static BroadcastReceiver mDfuUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action;

			// If reading the action throws, the error is logged and the broadcast is dropped.
			try {
				action = intent.getAction();
			} catch (Exception e) {
				Log.e(getClass().getName(), "onReceive failed", e);
				return;
			}

			// Each action is tested separately. A progress broadcast without EXTRA_DATA logs 1000.
			if (action.equals("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS")) {

				final int progress = intent.getIntExtra(
						"no.nordicsemi.android.dfu.extra.EXTRA_DATA",
						1000);

				Helper.myPrintln(android.util.Log.VERBOSE,
						"DFU progress: " + progress);

			}

			if (action.equals("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG")) {

				// A missing level defaults to LOG_LEVEL_ERROR.
				final int currentLogLevel = intent.getIntExtra(
						"no.nordicsemi.android.dfu.extra.EXTRA_LOG_LEVEL",
						DfuBaseService.LOG_LEVEL_ERROR);

				final String message = intent.getStringExtra(
						"no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");

				int androidLogLevel;

				// map DFU log levels to android log levels
				switch (currentLogLevel)	{	
				case DfuBaseService.LOG_LEVEL_DEBUG:
					androidLogLevel = android.util.Log.DEBUG;
					break;

				case DfuBaseService.LOG_LEVEL_VERBOSE:
					androidLogLevel = android.util.Log.VERBOSE;
					break;

				case DfuBaseService.LOG_LEVEL_INFO:
					androidLogLevel = android.util.Log.INFO;
					break;

				case DfuBaseService.LOG_LEVEL_APPLICATION:
					androidLogLevel = android.util.Log.VERBOSE;
					break;

				case DfuBaseService.LOG_LEVEL_WARNING:
					androidLogLevel = android.util.Log.WARN;
					break;

				case DfuBaseService.LOG_LEVEL_ERROR:
					androidLogLevel = android.util.Log.ERROR;
					break;

				default:
					androidLogLevel = android.util.Log.ASSERT;
					break;
				}

				Helper.myPrintln(androidLogLevel, message);
			}

			if (action.equals("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR")) {
				// A missing error code reads as 0; GattError.parse turns the code into text for
				// the log line.
				final int errorCode = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA",
						0);

				final String deviceAddress = intent
						.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS");

				Helper.myPrintln(android.util.Log.ERROR,
						"MAC: " + deviceAddress + " - Error: " + errorCode
								+ " - " + GattError.parse(errorCode));
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The home button is handled by Settings.handleHomeButton; other items fall through to the
		// default handling.
		if (Settings.handleHomeButton(id, getActivity())) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
