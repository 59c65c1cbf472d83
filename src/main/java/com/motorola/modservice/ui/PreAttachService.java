/*
 * Defers handling of a mod attach until the device is unlocked, then routes it by required SDK
 * version and certification. onStartCommand stores the start intent in modIntent and either
 * handles it at once or registers a receiver for user-present and mod-event broadcasts. That
 * receiver then handles or abandons the attach, unregisters itself and stops the service.
 * handleModAttach reads modIntent, so it must be set before it runs. The outcome is an update
 * intro screen, a consent-update service for certified mods, or a warning activity plus an
 * error-handler service for uncertified ones.
 */
package com.motorola.modservice.ui;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import com.motorola.mod.ModManager;
import com.motorola.modservice.ui.intro.IntroActivity;
import com.motorola.modservice.ui.intro.IntroProducts;
import com.motorola.modservice.ui.settings.ErrorHandlerService;

public class PreAttachService extends Service {

    private static String TAG = "MODS-" + PreAttachService.class.getSimpleName();
    /**
     * Shared between onStartCommand and the receiver; each new start command overwrites it.
     */
    private Intent modIntent;

    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Logger2.debug(TAG, "Screen Unlocked, handle mod attach");
                handleModAttach();
                unregisterUnlockReceiver();
                stopSelf();
            } else if ("com.motorola.mod.action.MOD_EVENT".equals(action)) {
                int eventType = intent.getIntExtra("mod_event", -1);
                if (eventType == 1) {
                    Logger2.debug(TAG, "Mod Detached; give up");
                }
                modIntent = null;
                unregisterUnlockReceiver();
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.debug(TAG, "onCreate");
    }

    /**
     * A non-numeric minSDK makes Integer.valueOf throw NumberFormatException. For example, minSDK
     * "3" on a device reporting 2 opens IntroActivity and skips the consent flow entirely.
     */
    private void handleModAttach() {
        boolean certified = modIntent.getBooleanExtra("certified", false);
        Context context = getApplicationContext();
        String minSDKstr = modIntent.getStringExtra("minSDK");
        if (minSDKstr != null) {
            int minSDK = Integer.valueOf(minSDKstr);
            int currentSDKInt = ModManager.getModPlatformSDKVersion();
            if (minSDK > currentSDKInt) {
                Logger2.debug(TAG, "Mod SDK: " + minSDK + " is greater than device SDK: " + currentSDKInt);

                Intent intent = new Intent(this, IntroActivity.class);
                intent.putExtra("vid", IntroProducts.getInternalVendorId());
                intent.putExtra("pid", IntroProducts.getUpdateProductId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
        }
        // Certified mods get a consent update carrying every original extra plus code=true;
        // uncertified mods get both a warning screen and an error-handler service, each with the
        // same action and extras.
        if (certified) {
            Logger2.debug(TAG, "Starting ModManagerIntentService to update consent");
            Intent consentIntent = new Intent(context, ModManagerIntentService.class);
            consentIntent.setAction("com.motorola.modservice.ui.UPDATE_USER_CONSENT");
            Bundle bundle = modIntent.getExtras();
            if (bundle != null) consentIntent.putExtras(bundle);
            consentIntent.putExtra("code", true);
            context.startService(consentIntent);
        } else {
            // Starting Activity
            Logger2.debug(TAG, "ACTION_MOD_PRE_ATTACH_USER_CONSENT Starting Warning activity for uncertified mods");
            Intent warningIntent = new Intent("com.motorola.mod.action.MOD_PRE_ATTACH_USER_CONSENT");
            warningIntent.setClass(context, ModWarningActivity.class);
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
            // replaces any existing task for the warning screen.
            warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle bundle = modIntent.getExtras();
            warningIntent.putExtras(bundle);

            context.startActivity(warningIntent);
            //Start Service
            Intent errorIntent = new Intent("com.motorola.mod.action.MOD_PRE_ATTACH_USER_CONSENT");
            errorIntent.setClass(context, ErrorHandlerService.class);
            bundle = modIntent.getExtras();
            errorIntent.putExtras(bundle);
            context.startService(errorIntent);
        }
    }

    private void registerUnlockReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.motorola.mod.action.MOD_EVENT");
        registerReceiver(unlockReceiver, filter);
    }

    /**
     * Called right after handling or abandoning, so the receiver does not stay registered once
     * stopSelf ends the service.
     */
    private void unregisterUnlockReceiver() {
        unregisterReceiver(unlockReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        modIntent = intent;
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean isDeviceLocked = keyguardManager.isDeviceLocked();
        Logger2.debug(TAG, "isDeviceLocked is "+ isDeviceLocked);
        if (isDeviceLocked) {
            Logger2.debug(TAG, "Device is locked wait for unlock");
            registerUnlockReceiver();
        } else {
            Logger2.debug(TAG, "Device is unlocked handle event");
            handleModAttach();
            stopSelf();
        }
        // If the process is killed after this returns and before stopSelf, the system restarts the
        // service and passes the same intent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug(TAG, "OnDestroy");
    }
}
