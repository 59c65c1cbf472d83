/*
 * Asks the current application context about the uid's permission, passing -1 as the pid so that
 * only the uid is checked.
 */
package com.motorola.modservice.compat.util;

import android.app.ActivityThread;

/**
 * Checks whether a permission is granted to a uid, whatever process it runs in.
 */
public class PermissionHelper {

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED.
     */
    public static int checkUidPermission(String permission, int uid) {
        return ActivityThread.currentApplication().checkPermission(permission, -1, uid);
    }
}
