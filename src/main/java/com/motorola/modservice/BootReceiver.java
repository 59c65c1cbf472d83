package com.motorola.modservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

/**
 * Starts {@link ModManagerService} when running as the system user.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Exit immediately if not running as the system user
        if (!context.getSystemService(UserManager.class).isSystemUser()) {
            return;
        }

        // The explicit class means this intent can only start ModManagerService, and only
        // system-user boots get here.
        context.startService(new Intent("com.motorola.modservice.ACTION_BOOT")
                .setClass(context, ModManagerService.class));
    }
}
