/*
 * Shows CheckForUpdateFragment as the whole screen and closes itself when a mod-detach broadcast
 * arrives. The detach receiver is registered in onCreate and unregistered in onDestroy, so the two
 * calls must stay paired.
 */
package com.motorola.modservice.ui.settings;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.motorola.modservice.ui.Logger2;

public class CheckForUpdateActivity extends Activity {
    private static final String TAG = "MODS-" + CheckForUpdateActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Logger2.debug(TAG, "onCreate");
        FragmentManager fm = getFragmentManager();
        // replace puts the fragment directly into android.R.id.content, the activity's root
        // content view, so no layout file is needed.
        fm.beginTransaction().replace(android.R.id.content, new CheckForUpdateFragment()).commit();
        registerDetachReceiver();
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is why registration sits unconditionally in onCreate.
        unregisterReceiver(detachReceiver);
        super.onDestroy();
    }

    private void registerDetachReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.motorola.mod.action.MOD_DETACH");
        // Only senders holding the MOD_INTERNAL permission can deliver this broadcast.
        registerReceiver(detachReceiver, intentFilter, "com.motorola.mod.permission.MOD_INTERNAL", null);
    }

    /**
     * Created by the field initializer, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.motorola.mod.action.MOD_DETACH".equals(action)) {
                Logger2.debug(TAG, "detached, finish myself");
                finish();
            }
        }
    };
}
