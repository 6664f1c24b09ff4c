/*
 * Adds a device-admin switch to the general settings and keeps it matched to the real admin state.
 * Changes go through LockHelper.trySetAdminEnabled, and onResume resets the switch from
 * isAdminEnabled.
 */
package de.drarorex.dewert;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import de.drarorex.bluetooth.Settings;

public class MyGeneralPreferenceFragment extends Settings.GeneralPreferenceFragment {

    SwitchPreference prefAdminEnabled;

    protected final Preference.OnPreferenceChangeListener onPrefChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Returning false keeps the old switch value. Enabling always returns false, so the
            // switch stays off until onResume reads the outcome of the system dialog.
            return LockHelper.trySetAdminEnabled(getActivity(), (Boolean) value);

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general_add);
        prefAdminEnabled=(SwitchPreference)findPreference("prefKey_adminEnabled");
        prefAdminEnabled.setOnPreferenceChangeListener(onPrefChangeListener);
    }

    @Override
     public void onResume()
    {
        super.onResume();
        // Picks up the result of the admin dialog, since the change listener never sets the switch
        // on.
        prefAdminEnabled.setChecked(LockHelper.isAdminEnabled(getActivity()));


    }
}
