/*
 * Scan results go from the LE callback to the UI thread and into addDevice, which keeps one row
 * per MAC address in the devices category and refreshes its signal icon on each result. onResume
 * starts the scan only when an adapter exists and is enabled and, from Android 6 on, coarse
 * location is granted. onPause stops it. A row tap writes the device through Settings and brings
 * the main screen forward.
 */
package de.drarorex.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Scans for Bluetooth LE devices while shown and lists each one once. A tap stores the device as
 * the one to connect to and goes back to the control screen.
 */
public class BtSmartScanner extends PreferenceFragment {

	protected BluetoothAdapter bluetoothAdapter;
	protected PreferenceCategory devicesCategory;

	protected final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			// Scan results can arrive off the main thread, so each is posted to the UI thread
			// before addDevice touches preference views.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					addDevice(device, rssi);
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_select_device);
		setHasOptionsMenu(true);
		devicesCategory = (PreferenceCategory) findPreference("prefCat_devices");
		// This can be null on hardware without Bluetooth; onResume and onPause test for that
		// before any scan call.
		bluetoothAdapter = ((BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no usable adapter only a toast shows, and no scan runs until a later resume finds
		// Bluetooth on.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			Toast.makeText(getActivity(), R.string.please_enable_bluetooth, Toast.LENGTH_LONG).show();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// From Android 6 on, LE scans need coarse location; the summary explains this while
			// permission is asked, and no scan starts on this resume.
			findPreference("prefKey_scanning").setSummary(R.string.pref_summary_btSmartLocationHint);
			requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, R.id.permissionLocationId);
		} else {
			findPreference("prefKey_scanning").setSummary(null);
			bluetoothAdapter.startLeScan(leScanCallback);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}

	/**
	 * The RSSI icon's level runs from 0 (-100 dBm or less) to 4 (-60 dBm or more).
	 */
	protected void addDevice(final BluetoothDevice device, int rssi) {
		// The MAC address is the row key, so repeated results for one device find the same row and
		// only refresh its icon.
		Preference pref = devicesCategory.findPreference(device.getAddress());
		if (pref == null) {
			pref = new Preference(getActivity());
			pref.setKey(device.getAddress());
			pref.setPersistent(false);
			pref.setTitle(device.getName());
			pref.setSummary(device.getAddress());
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The address and name are stored before the main screen starts, so it reads
					// the new device. CLEAR_TOP returns to an existing instance, and finish drops
					// the scanner.
					Settings.setDeviceMacAddress(device.getAddress(), getActivity());
					Settings.setDeviceName(device.getName(), getActivity());
					Intent intent = new Intent().setClassName(getActivity(), getString(R.string.mainActivityClass));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					getActivity().finish();
					return true;
				}
			});
			devicesCategory.addPreference(pref);
		}
		// mutate gives this row its own drawable state, so setting the level does not change rows
		// sharing the resource.
		Drawable icon = getResources().getDrawable(R.drawable.rssi).mutate();
		// Example: -75 dBm gives 25/10 = 2, and -105 gives -5/10 = 0 because Java division
		// truncates. -50 gives 5, which is clamped to 4.
		icon.setLevel(Math.max(0, Math.min(4, (rssi + 100) / 10)));
		pref.setIcon(icon);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Settings.handleHomeButton(item.getItemId(), getActivity())) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
