package de.drarorex.bluetooth;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import java.util.List;

/**
 * Settings screen with headers. The device address and name chosen in the scanner are kept in the
 * default shared preferences, the name under the key of the rename field.
 */
public class Settings extends PreferenceActivity {

	protected static final String PREF_KEY_DEVICE_MAC_ADDRESS = "prefKey_deviceMacAddress";
	protected static final String PREF_KEY_DEVICE_NAME = "prefKey_deviceName";

	/**
	 * The running settings class; the home button of a fragment returns to its header list.
	 */
	protected Class mySettingsClass = Settings.class;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	public void onHeaderClick(Header header, int position) {
		if (header.id == R.id.about_licence) {
			new AlertDialog.Builder(this).setView(getLayoutInflater().inflate(R.layout.licence, null)).show();
		} else {
			super.onHeaderClick(header, position);
		}
	}

	/**
	 * The home button of a shown fragment goes to the fragment (handleHomeButton); the header list
	 * itself goes back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && getIntent().hasExtra(EXTRA_SHOW_FRAGMENT)) {
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return GeneralPreferenceFragment.class.getName().equals(fragmentName)
				|| BtSmartDeviceSettings.class.getName().equals(fragmentName)
				|| BtSmartScanner.class.getName().equals(fragmentName);
	}

	/**
	 * Returns true when id is the home button: the header list of the running settings class is
	 * opened in place of the fragment.
	 */
	public static boolean handleHomeButton(int id, Activity activity) {
		if (id != android.R.id.home) {
			return false;
		}
		Intent intent = new Intent(activity, ((Settings) activity).mySettingsClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
		return true;
	}

	/**
	 * "" when no device has been chosen.
	 */
	public static String getDeviceMacAddress(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_DEVICE_MAC_ADDRESS, "");
	}

	public static void setDeviceMacAddress(String macAddress, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_DEVICE_MAC_ADDRESS, macAddress).apply();
	}

	public static String getDeviceName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_DEVICE_NAME, "");
	}

	public static void setDeviceName(String name, Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_DEVICE_NAME, name).apply();
	}

	public static boolean getVibrationEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefKey_vibration", true);
	}

	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			setHasOptionsMenu(true);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			return handleHomeButton(item.getItemId(), getActivity()) || super.onOptionsItemSelected(item);
		}
	}
}
