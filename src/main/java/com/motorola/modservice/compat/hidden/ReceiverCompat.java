/*
 * Forwards to Context.registerReceiverAsUser, taking the context as the last argument. The result
 * is the sticky intent the filter matched, or null when none did.
 */
package com.motorola.modservice.compat.hidden;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.UserHandle;

/**
 * Access to the hidden Context.registerReceiverAsUser.
 */
public class ReceiverCompat {

    public static Intent registerReceiverAsUser(BroadcastReceiver receiver, UserHandle user,
            IntentFilter filter, String broadcastPermission, Handler scheduler, Context context) {
        return context.registerReceiverAsUser(receiver, user, filter, broadcastPermission,
                scheduler);
    }
}
