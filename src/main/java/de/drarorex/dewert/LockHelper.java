/*
 * Wraps the Android device policy service to check, request and drop device-admin rights and to
 * lock the screen when those rights are held. Each method builds the admin component from the
 * context's package and the DeviceAdminReceiver class and asks the policy service about it. No
 * state is kept between calls.
 */
package de.drarorex.dewert;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class LockHelper {
    private static final int REQUEST_CODE_ENABLE_ADMIN=381709744;  // some kind of ID

    public static boolean isAdminEnabled(Context context) {
        DevicePolicyManager mDPM  = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName devAdminReceiver = new ComponentName(context, DeviceAdminReceiver.class);
        return mDPM.isAdminActive(devAdminReceiver);
    }

    /**
     * Returns true when the state already matches or when admin is removed, since removal happens
     * at once. Enabling only opens the system dialog, where the user decides later, so it returns
     * false.
     */
    public static boolean trySetAdminEnabled(Activity activity, boolean enable) {
        if (enable != isAdminEnabled(activity)) {
            if (enable) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                        new ComponentName(activity, DeviceAdminReceiver.class));
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        activity.getString(R.string.adminEnableExplanation));
                activity.startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
                return false;
            } else {
                DevicePolicyManager mDPM = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                mDPM.removeActiveAdmin(new ComponentName(activity, DeviceAdminReceiver.class));
            }
        }
        return true;
    }

    /**
     * Locks only if the admin component is active and then returns true; otherwise nothing happens
     * and false tells the caller the lock failed.
     */
    public static boolean lockNow(Context context) {
        DevicePolicyManager mDPM  = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName devAdminReceiver = new ComponentName(context, DeviceAdminReceiver.class);
        boolean result=false;
        if (mDPM.isAdminActive(devAdminReceiver)) {
            mDPM.lockNow();
            result=true;
        }
        return  result;
    }

}
