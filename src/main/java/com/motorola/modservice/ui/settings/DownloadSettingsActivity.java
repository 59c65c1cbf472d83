/*
 * Shows a download or install dialog chosen by the launching intent's action, and closes itself
 * when a mod detach broadcast arrives while it is on screen. onCreate maps each of three actions
 * to a dialog fragment and a tag. For DownloadSettingsFragment, that tag later decides which
 * dialog it builds. The detach receiver is registered in onStart and unregistered in onStop, so
 * those two calls must stay paired.
 */
package com.motorola.modservice.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.motorola.modservice.ui.Logger2;

public class DownloadSettingsActivity extends Activity {
    private static final String logTag = "MODS-" + DownloadSettingsActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(logTag, "onCreate");

        if (getIntent() == null) {
            finish();
        }

        // The tag passed to show() is what DownloadSettingsFragment compares to pick its dialog,
        // so these strings must match the ones it checks.
        if ("com.motorola.modservice.ui.DOWNLOAD_SETTINGS_SELECTION_ACTION".equals(
                getIntent().getAction())) {
            DownloadSettingsFragment.newInstance().show(getFragmentManager(), "download settings");
        } else if ("com.motorola.modservice.ui.INSTALL_IN_PROGRESS_ACTION".equals(
                getIntent().getAction())) {
            InstallWarningDialogFragment.newInstance().show(getFragmentManager(), "installWarning");
        } else if ("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD".equals(
                getIntent().getAction())) {
            DownloadSettingsFragment fragment = DownloadSettingsFragment.newInstance();
            // The launching intent's extras, including the "size" value read by the fragment,
            // replace the empty arguments that newInstance set.
            fragment.setArguments(getIntent().getExtras());
            fragment.show(getFragmentManager(), "download install");
        }
    }

    @Override
    public void onStart() {
        Logger2.debug(logTag, "onStart");
        super.onStart();
        // Registering here and unregistering in onStop keeps the receiver active only while the
        // activity is visible. Unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerDetachReceiver();
    }

    @Override
    public void onStop() {
        Logger2.debug(logTag, "onStop");
        unregisterReceiver(detachReceiver);
        super.onStop();
    }

    private BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.motorola.mod.action.MOD_DETACH".equals(intent.getAction())) {
                Logger2.debug(logTag, "detached, finish myself");
                finish();
            }
        }
    };

    private void registerDetachReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.mod.action.MOD_DETACH");
        // Only senders holding the named permission can deliver this broadcast. The null handler
        // makes onReceive run on the main thread.
        registerReceiver(detachReceiver, filter, "com.motorola.mod.permission.MOD_INTERNAL", null);
    }
}
