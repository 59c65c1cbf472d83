/*
 * Forwards SETTING_CHANGE broadcasts to ModManagerIntentService, which stores the battery mode
 * preferences. Broadcasts in a managed profile or for a background user are ignored, as is any
 * other action.
 */
package com.motorola.modservice.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ModSettingChangeReceiver extends BroadcastReceiver {

    private static String logTag = "MODS-" + ModSettingChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Logger2.debug(logTag, "OnReceive");

        UserHelper userHelper = new UserHelper(context);
        // The user check runs before the null check, so even a malformed intent is dropped
        // silently for those users.
        if (userHelper.isProfileOwner() || !userHelper.isCurrentUser()) {
            Logger2.debug(logTag, "Managed profile or Not Foreground user, ignore broadcast");
            return;
        }

        if (null == intent || null == intent.getAction()) {
            Logger2.error(logTag, "Received Null intent; returning");
            return;
        }

        Logger2.debug(logTag, "Received " + intent.toUri(0));

        // The explicit intent keeps the mode extra and sets the same action, which
        // ModManagerIntentService matches to pick its SETTING_CHANGE branch.
        if (intent.getAction().equals("com.motorola.modservice.ui.action.SETTING_CHANGE")) {
            final Intent changeIntent = new Intent(context, ModManagerIntentService.class);
            changeIntent.setAction(intent.getAction());
            final Bundle extras = intent.getExtras();
            if (null != extras) {
                changeIntent.putExtras(extras);
            }
            context.startService(changeIntent);
        }
    }

}
