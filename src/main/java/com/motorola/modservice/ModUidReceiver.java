/*
 * Forwards app-removal and user-removal broadcasts to ModManagerService as a copy of the whole
 * intent, so the service sees the original action and extras. Only the system user forwards them.
 */
package com.motorola.modservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

public class ModUidReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UserManager um = context.getSystemService(UserManager.class);
        if (um.isSystemUser()) {
            String action = intent.getAction();
            if (Intent.ACTION_UID_REMOVED.equals(action) || Intent.ACTION_USER_REMOVED.equals
                    (action)) {
                Intent newIntent = new Intent(intent);
                newIntent.setClass(context, ModManagerService.class);
                context.startService(newIntent);
            }
        }
    }
}
