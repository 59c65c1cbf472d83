/*
 * Answers user and device-policy questions by calling platform methods through reflection. Each
 * lookup catches the reflection exceptions, logs them and falls back to a default (false or -1)
 * instead of throwing. isCurrentUser combines the two static id lookups, while isProfileOwner
 * works on the DevicePolicyManager fetched in the constructor.
 */
package com.motorola.modservice.ui;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UserHelper
{
    private Context context;
    private DevicePolicyManager devicePolicyManager;

    private static final String TAG = "MODS-" + UserHelper.class.getSimpleName();

    /**
     * Keeps the application context rather than the caller's context, so the helper outlives any
     * activity passed in.
     */
    public UserHelper(Context context) {
        this.context = context.getApplicationContext();
        this.devicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * True only when the reflective getProfileOwner call returns a non-null component. Runtime
     * exceptions other than IllegalArgumentException are not caught and reach the caller.
     */
    public boolean isProfileOwner() {
        boolean result = false;

        // Skipped entirely while in demo mode
        if (ModUtils.isDemoModeCharging()) {
            return result;
        }

        try {
            // getDeclaredMethod finds methods declared on DevicePolicyManager itself, whether
            // public or not, but not inherited ones.
            Method getProfileOwner = DevicePolicyManager.class.getDeclaredMethod("getProfileOwner");
            result = ((ComponentName) getProfileOwner.invoke(devicePolicyManager) != null);
        } catch (IllegalArgumentException e) {
            Logger2.errorWithCause(TAG, "Exception getProfileOwner: ", e);
        } catch (NoSuchMethodException e) {
            Logger2.errorWithCause(TAG, "Exception getProfileOwner: ", e);
        } catch (IllegalAccessException e) {
            Logger2.error(TAG, "Exception getProfileOwner: " + e);
        } catch (InvocationTargetException e) {
            Logger2.error(TAG, "Exception getProfileOwner: " + e);
        }

        Logger2.debug(TAG, "isCurrentUserManaged returning " + result);
        return result;
    }

    /**
     * Returns the calling user id, or -1 when the reflective lookup fails.
     */
    public static int getUserId() {
        int result = -1;
        Method method;
        try {
            method = UserHandle.class.getDeclaredMethod("getCallingUserId");
            // For a static method, invoke ignores the receiver argument, so passing the Class
            // object works.
            result = (Integer) method.invoke(UserHandle.class);
        } catch (IllegalArgumentException e) {
            Logger2.errorWithCause(TAG, "Exception getUserId: ", e);
        } catch (NoSuchMethodException e) {
            Logger2.errorWithCause(TAG, "Exception getUserId: ", e);
        } catch (IllegalAccessException e) {
            Logger2.errorWithCause(TAG, "Exception getUserId: ", e);
        } catch (InvocationTargetException e) {
            Logger2.errorWithCause(TAG, "Exception getUserId: ", e);
        }
        Logger2.debug(TAG, "getUserId returning " + result);
        return result;
    }

    /**
     * Returns the foreground user id reported by ActivityManager, or -1 when the reflective lookup
     * fails.
     */
    public static int getCurrentUserId() {
        int result = -1;
        Method getCurrentUser;
        try {
            getCurrentUser = ActivityManager.class.getDeclaredMethod("getCurrentUser");
            result = (Integer) getCurrentUser.invoke(ActivityManager.class);
        } catch (IllegalArgumentException e) {
            Logger2.error(TAG, "Exception getCurrentUserId: " + e);
        } catch (NoSuchMethodException e) {
            Logger2.error(TAG, "Exception getCurrentUserId: " + e);
        } catch (IllegalAccessException e) {
            Logger2.error(TAG, "Exception getCurrentUserId: " + e);
        } catch (InvocationTargetException e) {
            Logger2.errorWithCause(TAG, "Exception getCurrentUserId: ", e);
        }
        Logger2.debug(TAG, "getCurrentUserId returning " + result);
        return result;
    }

    public boolean isCurrentUser() {
        int curUser = getCurrentUserId();
        int userId = getUserId();
        // If both lookups fail, both ids are -1 and this returns true; for example, ids 0 and 10
        // give false.
        if (curUser == userId) {
            return true;
        } else {
            return false;
        }
    }
}
