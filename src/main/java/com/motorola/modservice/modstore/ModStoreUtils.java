/*
 * Keeps the state and side effects behind the store prompt, all in default shared preferences: a
 * day counter, the last update time and a clicked flag. The receiver counts days through boot
 * events and a daily inexact alarm. Once the counter reaches 14 it shows a notification whose tap
 * opens ModStoreDummyActivity and whose dismissal broadcasts back to the receiver. cleanupAll ends
 * the feature by disabling the receiver, cancelling the notification and cancelling the alarm.
 */
package com.motorola.modservice.modstore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.ModUtils;

import java.util.List;

public class ModStoreUtils {

    private static final String TAG = ModStoreUtils.class.getSimpleName();

    // True on every build type except "user"
    private static final boolean DEBUG = !"user".equals(Build.TYPE);

    /**
     * Logs at debug level with no check of its own; the methods here guard each call with DEBUG,
     * but the receiver calls it directly, so its lines appear on every build type.
     */
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static boolean hasExceedTargetedDays(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, so a fresh install starts with no days counted; 14 is the same
        // threshold incrementAccumulatedDays uses.
        int accumulatedDays = prefs.getInt("accumulated_days", 0);
        boolean result;

        result = accumulatedDays >= 14;

        if (DEBUG) logDebug(TAG, "hasExceedTargetedDays()=" + result);

        return result;
    }

    public static boolean hasUserClickedModStore(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("user_clicked_moto_mod_store", false);
    }

    public static void setUserClickedModStore(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("user_clicked_moto_mod_store", true)
            .apply();
    }

    public static long getLastUpdateSinceBoot(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means no time has been stored yet, and the receiver's boot path then skips counting a
        // day and only records the current time.
        long result = prefs.getLong("last_update_since_boot_complete", 0);

        if (DEBUG) logDebug(TAG, "getLastUpdateSinceReboot()=" + result);

        return result;
    }

    public static void setLastUpdateSinceBoot(Context context, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("last_update_since_boot_complete", value)
            .apply();

        if (DEBUG) logDebug(TAG, "updateLastUpdateSinceReboot()=" + value);
    }

    public static boolean incrementAccumulatedDays(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int accumulatedDays = prefs.getInt("accumulated_days", 0);
        boolean result;

        // Pre-increment stores the new count, so a stored 13 becomes 14 and the method returns
        // true; apply writes to disk in the background but updates the in-memory value at once, so
        // the next read sees it.
        prefs.edit().putInt("accumulated_days", ++accumulatedDays)
            .apply();

        result = (accumulatedDays >= 14);

        if (DEBUG) logDebug(TAG, "updateAccumulatedDays()=" + result);

        return result;
    }

    public static void showModStoreNotification(Context context) {
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent();
        intent.setClass(context, ModStoreDummyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras instead of creating a new one on each call.
        PendingIntent pi = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif =
            new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_mod_settings)
                .setLargeIcon(ModUtils.toBitmap((VectorDrawable) context.getDrawable(R.drawable.ic_mod_notif)))
                .setColor(context.getResources().getColor(R.color.mod_background))
                .setContentTitle(
                    context.getResources().getString(R.string.moto_mod_store_explore_title))
                .setContentText(
                    context.getResources().getString(R.string.moto_mod_store_explore_body))
                .setCategory(Notification.CATEGORY_STATUS)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pi)
                .setDeleteIntent(createNotificationDismissedIntent(context))
                .setLocalOnly(true)
                .build();
        // Id 1000 must match cancelModStoreNotification; posting again with the same id replaces
        // the shown notification instead of adding a second one.
        nm.notify(1000, notif);

        if (DEBUG) logDebug(TAG, "showMoteModStoreNotification()");
    }

    public static void cancelModStoreNotification(Context context) {
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancel(1000);
    }

    public static void disableModStoreReceiver(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final ComponentName component = new ComponentName(context, ModStoreReceiver.class);

        // Once disabled, the receiver gets no more boot, alarm or dismissal broadcasts, which
        // stops the day counting; DONT_KILL_APP keeps the running process alive.
        packageManager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    private static PendingIntent createRepeatedTimerIntent(Context context) {
        Intent intent = new Intent("com.motorola.modstore.MOTOSTORE_REPEATED_TIMER_OUT_ACTION");
        intent.setClass(context, ModStoreReceiver.class);
        // Request code 200 keeps this apart from the dismissal intent's 201; cancelRepeatAlarm
        // builds the same action, class and code so AlarmManager can match the scheduled alarm.
        return PendingIntent.getBroadcast(
            context, 200, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static PendingIntent createNotificationDismissedIntent(Context context) {
        Intent intent = new Intent("com.motorola.modstore.MOTOSTORE_NOTIFICATION_DISMISSED_ACTION");
        intent.setClass(context, ModStoreReceiver.class);
        return PendingIntent.getBroadcast(
            context, 201, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void setupRepeatAlarm(Context context) {
        if (DEBUG) logDebug(TAG, "setupRepeatAlarm()");

        AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device; a first trigger
        // of one day means about a day of uptime, firing at once if that point has passed, then
        // roughly daily with timing the system may shift.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            DateUtils.DAY_IN_MILLIS,
            DateUtils.DAY_IN_MILLIS,
            createRepeatedTimerIntent(context));
    }

    public static void cancelRepeatAlarm(Context context) {
        if (DEBUG) logDebug(TAG, "cancelAlarm()");

        AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createRepeatedTimerIntent(context));
    }

    public static void cleanupAll(Context context) {
        if (DEBUG) logDebug(TAG, "cleanupAll()");

        // All three steps run even when nothing was set up, so this serves both for dismissal and
        // for every failed precondition in the receiver.
        disableModStoreReceiver(context);
        cancelModStoreNotification(context);
        cancelRepeatAlarm(context);
    }

    public static Intent createMarketIntent() {
        Intent marketIntent =
            new Intent(
                Intent.ACTION_VIEW, Uri.parse("market://details?id=com.motorola.modstore"));
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return marketIntent;
    }

    public static boolean isMarketAppAvailable(Context context) {
        Intent marketIntent = createMarketIntent();

        boolean result = false;
        if (context != null)  {
            List<ResolveInfo> activities =
                context.getPackageManager().queryIntentActivities(marketIntent, 0);
            // A null context or an empty match list both give false, and the receiver then cleans
            // up the whole feature.
            result = ((activities != null) && (activities.size() > 0));
        }
        if (DEBUG) logDebug(TAG, "isMarketAppAvailable() - " + result);

        return result;
    }

    public static boolean isInstallAppBlocked(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        boolean isInstallAppBlocked =
                userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS);

        if (DEBUG) logDebug(TAG, "preventToInstallApp() - " + isInstallAppBlocked);

        return isInstallAppBlocked;
    }

    public static boolean isPrimaryUser(Context context) {
      UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
      // Only the system user counts as primary here, so secondary and guest users get false.
      boolean isSystemUser = userManager.isSystemUser();

      if (DEBUG) logDebug(TAG, "isPrimaryUser() - " + isSystemUser);

      return isSystemUser;
    }
}
