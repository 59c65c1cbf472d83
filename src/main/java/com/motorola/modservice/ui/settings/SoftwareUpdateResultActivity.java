/*
 * Hosts SoftwareUpdateResultFragment, passing the launch intent's extras as its arguments, and
 * finishes at once if there are none. The "from_notification" extra chooses the action bar title
 * and whether the up arrow shows. While the result is on screen, a receiver for the MOD_DETACH
 * action closes the activity; it accepts only senders holding the internal permission and is
 * unregistered in onDestroy. Every finish, including those the fragment's buttons trigger, first
 * marks the activity excluded from recents.
 */
package com.motorola.modservice.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModUtils;

public class SoftwareUpdateResultActivity extends Activity {

    private static final String logTag = "MODS-" + SoftwareUpdateResultActivity.class.getSimpleName();

    private BroadcastReceiver detachReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(logTag, "onCreate");
        Fragment fragment = new SoftwareUpdateResultFragment();
        // Without extras no fragment is added and no receiver is registered, which is why
        // onDestroy checks detachReceiver for null.
        if (getIntent().getExtras() != null) {
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                    .commit();
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                if (getIntent().getBooleanExtra("from_notification", false)) {
                    actionBar.setTitle(R.string.title_moto_mod_update);
                    actionBar.setDisplayHomeAsUpEnabled(false);
                } else {
                    actionBar.setTitle(R.string.settings_check_for_update);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
            registerDetachReceiver();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (detachReceiver != null) {
            unregisterReceiver(detachReceiver);
            detachReceiver = null;
        }
        super.onDestroy();
    }

    private void registerDetachReceiver() {
        detachReceiver = new DetachReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.mod.action.MOD_DETACH");
        // The permission argument limits delivery to broadcasts from senders that hold it.
        registerReceiver(detachReceiver, filter, "com.motorola.mod.permission.MOD_INTERNAL", null);
    }

    private class DetachReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.motorola.mod.action.MOD_DETACH".equals(intent.getAction())) {
                Logger2.debug(logTag, "detached, finish myself");
                finish();
            }
        }
    }

    @Override
    public void finish() {
        // Runs for every finish call, including those from the detach receiver and from the
        // fragment's getActivity().finish().
        ModUtils.setExcludeFromRecents(this, true);
        super.finish();
    }
}
