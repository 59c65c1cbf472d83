/*
 * Forwards each received broadcast, keeping its action and extras, to ErrorHandlerService. It does
 * so only for the current user when the app is not the profile owner, and otherwise logs and drops
 * the broadcast.
 */
package com.motorola.modservice.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.UserHelper;

public class ErrorHandlerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            UserHelper helper = new UserHelper(context);

            if (!helper.isProfileOwner() && helper.isCurrentUser()) {
                Intent startIntent = new Intent(intent);
                startIntent.setClass(context, ErrorHandlerService.class);
                context.startService(startIntent);
            } else {
                Logger2.debug("ErrorHandlerReceiver", "Managed profile or Not Foreground user, ignore broadcast");
            }
        }
    }
}
