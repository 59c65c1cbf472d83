/*
 * Hosts the intro pager shown for an attached mod. onCreate lets the window show over the lock
 * screen and builds the pager, whose pages come from IntroProducts based on the launch extras. A
 * detach broadcast, listened for only between onStart and onStop, clears shouldShowIntro and
 * closes the screen. onStop reads that flag to decide whether to mark the mode known, repost the
 * intro notification, or start the battery toast service. Fragments call setButtonIntents to set
 * the pager's action button.
 */
package com.motorola.modservice.ui.intro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Window;
import android.view.WindowManager;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.BatteryMonitorService;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModNotificationManager;
import com.motorola.modservice.ui.ModUtils;
import com.motorola.modservice.ui.PagedViewPager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class IntroActivity extends FragmentActivity implements FinishCallback {

    private static final String logTag = "MODS-" + IntroActivity.class.getSimpleName();

    private PagedViewPager viewPager;
    private IntroPagerAdapter pagerAdapter;
    /**
     * Starts false, is set true once the pager is built, and only the detach receiver clears it;
     * it gates both the notification and the battery toast in onStop.
     */
    private AtomicBoolean shouldShowIntro = new AtomicBoolean();

    private BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.motorola.mod.action.MOD_DETACH".equals(intent.getAction())) {
                Logger2.debug(logTag, "Mod is detached, make sure intro screen is shown next time");
                // After detach, onStop shows no notification and starts no toast. The mode is
                // marked unknown unless the launch vid is the internal vendor id.
                shouldShowIntro.set(false);
                // A missing "vid" extra reads as -1.
                int vid = getIntent().getIntExtra("vid", -1);
                if (vid != IntroProducts.getInternalVendorId()) {
                    ModUtils.markModeAsUnknown(getApplicationContext(), intent);
                }
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_main);

        // Ensure we are not clobbered by Keyguard
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        if (getIntent() != null) {
            Logger2.debug(logTag, "onCreate intent is " + getIntent().toUri(0));
        }
        setupViewPager();
    }

    @Override
    public void onStart() {
        super.onStart();

        ModNotificationManager manager = ModNotificationManager.getInstance(getApplicationContext());
        // Any main notification is dismissed each time the intro becomes started.
        manager.dismissMainNotification();

        // Only senders holding the internal mod permission can reach this receiver. It is
        // unregistered at the start of onStop, so these two calls must stay paired.
        registerReceiver(detachReceiver, new IntentFilter("com.motorola.mod.action.MOD_DETACH"),
                "com.motorola.mod.permission.MOD_INTERNAL", null);
    }

    @Override
    public void onStop() {
        unregisterReceiver(detachReceiver);

        Intent intent = getIntent();
        // This applies only on the first attach of this mod. Every case not taken by the car dock
        // branch, including a car dock stop during a configuration change, reposts the intro
        // notification from the launch intent.
        if (shouldShowIntro.get() && ModUtils.isFirstTimeAttach(getApplicationContext(), intent)) {
            // Mark cardock intro as seen unless this stop is due to a configuration change
            if (ModUtils.isCardock(intent) && !isChangingConfigurations()) {
                Logger2.debug(logTag, "OnStop Cardock, marking as seen");
                ModUtils.markModeAsKnown(getApplicationContext(), intent);
            } else {
                ModNotificationManager manager = ModNotificationManager.getInstance(
                        getApplicationContext());
                manager.showIntroNotification(getIntent());
            }
        }

        if (shouldShowIntro.get() && !isChangingConfigurations()) {
            // Configuration changes shall not trigger Battery Monitor.
            Logger2.debug(logTag, "Starting Battery Monitor service to show toast");
            Intent batteryToastIntent = new Intent("com.motorola.modservice.ui.SHOW_BATTERY_TOAST");
            batteryToastIntent.setClass(getApplicationContext(), BatteryMonitorService.class);
            getApplicationContext().startService(batteryToastIntent);
        }

        super.onStop();
    }

    private void setupViewPager() {
        Intent intent = getIntent();
        // vid and pid default to -1 when the extras are missing; any product not matched as a
        // concert product is locked to portrait.
        int vid = intent.getIntExtra("vid", -1);
        int pid = intent.getIntExtra("pid", -1);
        boolean isConcertProduct = IntroProducts.isConcertProduct(vid, pid);
        if (!isConcertProduct) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        viewPager = (PagedViewPager) findViewById(R.id.viewpager);
        viewPager.setParentRootView(findViewById(android.R.id.content));
        viewPager.setFinishCallback(this);
        viewPager.setIntent(getIntent());
        shouldShowIntro.set(true);
        // The adapter receives the whole extras bundle, which IntroProducts turns into the page
        // list.
        pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), intent.getExtras());
        viewPager.setAdapter(pagerAdapter);

        viewPager.animateIn();
    }

    @Override
    public void onFinish() {
        finish();
    }

    /**
     * Picks the action button: a store intent wins over a launch intent, and with neither the
     * button reads done and carries no intent. IntroFragment calls this after its package checks;
     * it does nothing if the pager has not been set up.
     */
    public void setButtonIntents(Intent play, Intent launch) {
        if (viewPager == null) {
            return;  // early return, this has not been initialized
        }
        if (play != null) {
            viewPager.setButtonIntent(R.string.play_store_download, play);
        } else if (launch != null) {
            viewPager.setButtonIntent(R.string.open_companion_app, launch);
        } else {
            viewPager.setButtonIntent(R.string.done, null);
        }
    }

    /**
     * Serves a list of fragment instances built once in the constructor; getCount treats a null
     * list as zero pages.
     */
    private class IntroPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Fragment> fragments;

        public IntroPagerAdapter(final FragmentManager fm, Bundle extras) {
            super(fm);
            loadFragments(extras);
        }

        private void loadFragments(Bundle extras) {
            fragments = IntroProducts.getIntroFragments(extras);
        }

        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public Fragment getItem(int pos) {
            // Returns the prebuilt instance at the position rather than creating a new fragment.
            return fragments.get(pos);
        }
    }
}
