package com.motorola.modservice.modstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.motorola.modservice.ui.ModUtils;

/**
 * Drives the store reminder. It counts days from boot and timer broadcasts, shows the notification
 * after 14, and tears everything down when any gate below fails.
 */
public class ModStoreReceiver extends BroadcastReceiver {
    private static final String TAG = ModStoreReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ModStoreUtils.logDebug(TAG, "onReceive()=" + intent);

        if (intent == null) {
            return;
        }

        // Each failed gate calls cleanupAll. That disables this receiver, so later broadcasts stop
        // arriving.
        if (ModUtils.isPackageInstalled(context, "com.motorola.modstore")) {
            ModStoreUtils.logDebug(TAG, "package already installed");
            ModStoreUtils.cleanupAll(context);
            return;
        }

        // Only the primary user gets the feature
        if (!ModStoreUtils.isPrimaryUser(context)) {
          ModStoreUtils.cleanupAll(context);
          return;
        }

        // If market app is not available we don't need to continue
        if (!ModStoreUtils.isMarketAppAvailable(context)) {
          ModStoreUtils.cleanupAll(context);
          return;
        }

        // If installing apps is restricted, the feature is disabled
        if (ModStoreUtils.isInstallAppBlocked(context)) {
          ModStoreUtils.cleanupAll(context);
          return;
        }

        // check for boot complete or alarm wake up event
        // Detect if the notification should be shown
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            long lastTime = ModStoreUtils.getLastUpdateSinceBoot(context);
            // A zero stored time means there is no earlier record, so nothing is counted. At most
            // one day is added per boot: booting 3 days after the stored time still adds only 1.
            if (lastTime != 0 && System.currentTimeMillis() - lastTime >= DateUtils.DAY_IN_MILLIS) {
                ModStoreUtils.incrementAccumulatedDays(context);
            }
            ModStoreUtils.setLastUpdateSinceBoot(context, System.currentTimeMillis());
            if (ModStoreUtils.hasExceedTargetedDays(context)) {
                ModStoreUtils.showModStoreNotification(context);
            } else {
                // The alarm is armed again on every boot because alarms do not survive a reboot.
                ModStoreUtils.setupRepeatAlarm(context);
            }
        } else if ("com.motorola.modstore.MOTOSTORE_REPEATED_TIMER_OUT_ACTION".equals(intent.getAction())) {
            // if the repeated timer out and notification conditions reached
            // show notification and cancel the repeated timer
            if (ModStoreUtils.incrementAccumulatedDays(context)) {
                ModStoreUtils.showModStoreNotification(context);
                ModStoreUtils.cancelRepeatAlarm(context);
            }
            // The stored time lets the next boot judge whether a day has passed since this tick.
            ModStoreUtils.setLastUpdateSinceBoot(context, System.currentTimeMillis());
        } else if ("com.motorola.modstore.MOTOSTORE_NOTIFICATION_DISMISSED_ACTION".equals(intent.getAction())) {
            ModStoreUtils.cleanupAll(context);
        }
    }
}
