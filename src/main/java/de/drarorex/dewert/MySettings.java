/*
 * Settings activity that admits MyGeneralPreferenceFragment and reads the lock timings, stored as
 * strings, as whole seconds. MainActivity multiplies both values by 1000 for its delays.
 */
package de.drarorex.dewert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.drarorex.bluetooth.Helper;
import de.drarorex.bluetooth.Settings;

public class MySettings extends Settings {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mySettingsClass=MySettings.class;
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // Only fragments named here or accepted by Settings can be shown through
        // EXTRA_SHOW_FRAGMENT.
        return MyGeneralPreferenceFragment.class.getName().equals(fragmentName)|| super.isValidFragment(fragmentName);
    }

    public static int getLockTimeout(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int timeout;
        try{
            // A missing key yields "30". Any parse failure, such as "abc", is caught, logged and
            // replaced by 30.
            timeout = Integer.parseInt(prefs.getString("prefKey_timeoutDelay", "30"));
        }catch (Exception e) {
            Helper.myLogger(e.toString());
            timeout=30;
        }
        // The valid range is 0 to 30 inclusive. "45" becomes 30, while "0" is kept and makes
        // MainActivity lock without delay.
        if (timeout >30 || timeout <0) {
            Helper.myLogger("timeout out of range");
            timeout = 30;
        }
        return timeout;
    }

    public static int getUnlockTime(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int unlockTime;
        try{
            unlockTime = Integer.parseInt(prefs.getString("prefKey_unlockTime", "5"));
        }catch (Exception e) {
            Helper.myLogger(e.toString());
            unlockTime=5;
        }
        // The valid range is 0 to 10. An out-of-range value such as "12" falls back to the default
        // 5, not to the limit 10.
        if (unlockTime >10 || unlockTime <0) {
            Helper.myLogger("timeout out of range");
            unlockTime = 5;
        }
        return unlockTime;
    }

}
