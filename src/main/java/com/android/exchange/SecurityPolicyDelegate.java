package com.android.exchange;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Asks the device policy manager about this app's device administration.
 */
public class SecurityPolicyDelegate {

    /**
     * True when a component of this app is an active device administrator.
     */
    public static boolean isActiveAdmin(Context context) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // getActiveAdmins gives null when no administrator is active, hence the check.
        List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                // Only the package is compared, so any admin component of this app counts.
                if (admin.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
