/*
 * Reacts to boot and package replacement. In a managed profile it only asks
 * ModManagerIntentService, on boot, to disable the settings activity. For the foreground user it
 * starts BatteryMonitorService, and it ignores background users.
 */
package com.motorola.modservice.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This broadcast receiver listens for BOOT_COMPLETED and MY_PACKAGE_REPLACED and
 * starts the {@link BatteryMonitorService}; in a managed profile it disables the
 * mod settings activity instead.
 *
 */
public class ModMgrPublicReceiver extends BroadcastReceiver {

    private static String logTag = "MODS-" + ModMgrPublicReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
        final UserHelper userHelper = new UserHelper(context);
        // The profile check comes before the foreground-user check, so a managed profile still
        // disables the settings activity at boot even when it is not in the foreground.
        if ( userHelper.isProfileOwner()) {
            if ( Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                Intent intentServiceIntent = new Intent(context, ModManagerIntentService.class);
                intentServiceIntent.setAction("com.motorola.modservice.ui.DISABLE_MOD_SETTINGS_ACTIVITY");
                context.startService(intentServiceIntent);
                Logger2.debug(logTag,
                        "Managed profile, ACTION_BOOT_COMPLETED, disable ModSettingsActivity");
            }
            // Every broadcast in a managed profile stops here, including boot after the disable
            // request has been sent.
            Logger2.debug(logTag, "Managed profile, ignore broadcast");
            return;
        }

        if (!userHelper.isCurrentUser()) {
           Logger2.debug(logTag, "Not Foreground user, ignore broadcast");
           return;
        }

        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ) {

            Logger2.debug(logTag, "Starting Battery Monitor service");
            // No action is set on this intent, unlike the attach and detach starts in
            // ModManagerIntentService.
            final Intent batteryMonitorServiceIntent = new Intent(context, BatteryMonitorService.class);
            context.startService(batteryMonitorServiceIntent);
        }
    }
}
