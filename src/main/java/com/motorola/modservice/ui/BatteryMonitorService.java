/*
 * Keeps a binding to the mod manager service, tracks the first attached mod, and reacts to
 * battery-changed broadcasts by updating a battery notification, showing low-battery toasts and,
 * for battery types 2 and 3, switching the mod's charging on or off through ModBattery property 7.
 * Control starts in onStartCommand, which binds; onServiceConnected then runs refreshModData to
 * pick the mod and registerBatteryReceiver to subscribe. Each broadcast then flows through
 * onBatteryIntent, updateNotification and showModBatteryToast. Battery type, mode and thresholds
 * are static fields so the static getBatteryStatusText reads the same state, and
 * resetBatteryStatus returns them to unknown so the type is read again on the next broadcast.
 */
package com.motorola.modservice.ui;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModBattery;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.mod.ModProtocol;
import com.motorola.modservice.R;

import java.util.List;

public class BatteryMonitorService extends Service {
    private final static String TAG = "MODS-" + BatteryMonitorService.class.getSimpleName();

    /**
     * First mod from getModList, or null when the list is empty or its first entry declares the
     * FIRMWARE protocol; registerBatteryReceiver and the main branch of onBatteryIntent both
     * require it to be non-null.
     */
    private static ModDevice sModDevice = null;
    /**
     * While this is 0 or 100, onBatteryIntent reads the type again from each broadcast; 0 makes
     * updateNotification dismiss the notification, and 100 shows a plain connected notification
     * without a level.
     */
    private static int sBatteryType = 0;
    /**
     * Level at or below which charging is turned on; -1 after resetBatteryStatus.
     */
    private static int sChargeStartLevel = -1;
    /**
     * Level at or above which type 2 charging is turned off; resetBatteryStatus leaves it
     * unchanged, so it keeps its last value across resets.
     */
    private static int sChargeStopLevel = -1;
    /**
     * 1 when the efficiency_mode preference is true, 0 when false, -1 after a reset; it is sent
     * out by sendBatteryModeBroadcast and also passed to ModUtils.isUpdateAllowed.
     */
    private static int sChargeMode = -1;
    /**
     * Created in onCreate, which runs on the main thread, so toasts posted to it are shown there;
     * onDestroy drops its pending posts.
     */
    private Handler mHandler;
    private IModManager mModManagerBinder;
    private ModManager mModManager;
    /**
     * True only between onServiceConnected and onServiceDisconnected; onStartCommand binds while
     * it is false and only refreshes the mod data once it is true.
     */
    private boolean mIsBinded;
    /**
     * Registered only when the type reads as 2, and kept in a field so resetBatteryStatus can
     * unregister it.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = null;
    /**
     * Non-null means the receiver is registered; registerBatteryReceiver checks it to avoid
     * registering twice.
     */
    private BroadcastReceiver mBatteryReceiver = null;

    /**
     * The order in onServiceConnected matters: refreshModData must set sModDevice before
     * registerBatteryReceiver runs, because that method does nothing while sModDevice is null.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.debug(TAG, "connected to service");
            mModManagerBinder = IModManager.Stub.asInterface(service);
            mModManager = new ModManager(BatteryMonitorService.this, mModManagerBinder);
            mIsBinded = true;

            refreshModData();
            registerBatteryReceiver();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The battery receiver stays registered, but with the manager and device cleared,
            // onBatteryIntent takes its reset-and-dismiss branch until a reconnect.
            Logger2.debug(TAG, "service disconnected");
            mModManager = null;
            mModManagerBinder = null;
            mIsBinded = false;
            sModDevice = null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so it hands out no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.debug(TAG, "onCreate");
        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.debug(TAG, "onStartCommand(), intent=" + intent);

        if (!mIsBinded) {
            Intent serviceIntent = new Intent("com.motorola.mod.action.BIND_MANAGER");
            serviceIntent.setComponent(ModManager.MOD_SERVICE_NAME);
            bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshModData();
        }

        // START_STICKY restarts can deliver a null intent, which skips the action handling but
        // still registers the receiver.
        if (intent != null) {
            if ("com.motorola.modservice.ui.SHOW_BATTERY_TOAST".equals(intent.getAction())) {
                showBatteryToastOnAttach(getApplicationContext());
            } else if ("com.motorola.mod.action.MOD_ATTACH".equals(intent.getAction())) {
                // Passing a null receiver only returns the current sticky battery intent without
                // subscribing, so an attach is handled at once instead of waiting for the next
                // broadcast.
                Intent i = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                onBatteryIntent(i, true);
            } else if ("com.motorola.mod.action.MOD_DETACH".equals(intent.getAction())) {
                Logger2.debug(TAG, "ACTION_MOD_DETACH, stopSelf()");
                // Returning START_NOT_STICKY here keeps the system from restarting the service
                // after a detach and skips receiver registration.
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        registerBatteryReceiver();

        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug(TAG, "OnDestroy");
        // Teardown unbinds, unregisters the battery receiver and removes queued toast runnables,
        // so no posted toast runs after the service is gone.
        unbindService(mServiceConnection);
        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
            mBatteryReceiver = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    // Re-runs the start logic when the app's task is removed
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Start flags and id are passed as 0; unless the root intent's action matches one of the
        // three handled actions, only the bind-or-refresh step and receiver registration take
        // effect.
        onStartCommand(rootIntent,0,0);
    }

    /**
     * Each broadcast first runs onBatteryIntent, which may reset sBatteryType, and then
     * showModBatteryToast, whose ModUtils.adjustState call reads that updated type.
     */
    private class BatteryChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug(TAG, intent.toUri(0));
            onBatteryIntent(intent, false);
            showModBatteryToast(intent);
        }
    }

    /**
     * The sticky intent returned by registerReceiver is processed right away, so the notification
     * and charging state reflect the current level at registration time.
     */
    void registerBatteryReceiver() {

            if (sModDevice == null) {
                Logger2.debug(TAG, "no mod device, ignore");
            } else {
                if (mBatteryReceiver == null) {
                    Logger2.debug(TAG, "registerBatteryChangeReceiverWhenDeviceAvailable()");
                    mBatteryReceiver = new BatteryChangedReceiver();
                    Intent intent = registerReceiver(
                            mBatteryReceiver,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (intent != null) {
                        Logger2.error(TAG, intent.toUri(0));
                        onBatteryIntent(intent, false);
                    }
                }
            }

    }

    /**
     * Only the first entry of the mod list is considered. An empty list, or a first mod with the
     * FIRMWARE protocol, counts as no mod: battery state is reset and the notification dismissed.
     * Any exception is logged and leaves sModDevice as it was.
     */
    private void refreshModData() {
        try {
            Logger2.debug(TAG, "getting data from service connection");
            List<ModDevice> mods = mModManager.getModList(false);

            if (mods == null || mods.size() == 0 || mods.get(0).hasDeclaredProtocol(ModProtocol.Protocol.FIRMWARE)) {
                Logger2.debug(TAG, "No active mods killing service");
                resetBatteryStatus();
                sModDevice = null;
                ModNotificationManager.getInstance(getApplicationContext()).dismissMainNotification();
            } else {
                Logger2.debug(TAG, "Getting active mod info");
                sModDevice = mods.get(0);
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "error getting in mod data retrieval " + ex.getMessage());
        }
    }


    /**
     * There are three outcomes: a non-foreground user resets the state; with a manager and a
     * device, the level is computed, the type is resolved if needed, the notification is refreshed
     * and charging may be toggled; otherwise the state is reset and the notification dismissed.
     */
    private void onBatteryIntent(Intent intent, boolean updateNotification) {
        Logger2.debug(TAG, "onBatteryIntent mBatteryType " + sBatteryType);

        /* Check if this is the current foreground user */
        UserHelper userHelper = new UserHelper(getApplicationContext());
        if (!userHelper.isCurrentUser()) {
            Logger2.debug(TAG, "Not in the foreground, ignoring battery Intent");
            resetBatteryStatus();
        } else  if (mModManager != null && sModDevice != null) {
            // This level comes from EXTRA_LEVEL, not the mod_level extra used elsewhere.
            // Multiplying by 100f before dividing keeps precision until the cast: level 45 with
            // scale 50 gives 90, and a missing level with the default scale gives -1.
            int modLevel = (int) (100f * (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));

            int modFlag = intent.getIntExtra("mod_flag", 0);
            // A nonzero mod_flag lowers the level by one, so a reading of 100 becomes 99; in mode
            // 0 (start level 99) that turns charging on, since 99 is not above 99.
            if (modFlag != 0) {
                Logger2.debug(TAG, "modFlag is " + modFlag);
                modLevel -= 1;
            }

            // -1 means no change is requested; only a 0 or 1 that differs from the mod's current
            // property value is written below.
            int currentChargingMode = -1;
            try {
                // The type is read only while it is unknown (0) or 100, so for types 2 and 3 the
                // thresholds and preference listener are set up once, until resetBatteryStatus
                // clears the type.
                if (sBatteryType == 0
                        || sBatteryType == 100) {

                    Logger2.debug(TAG, "Battery Type is " + sBatteryType + "; Read Battery Type");
                    // read the mod battery type
                    sBatteryType = ModBattery.getBatteryType(intent);
                    if (sBatteryType == 3) {

                      // For type 3 the start level comes from ModUtils.getEbDefault with argument
                      // 4, and charging is requested on regardless of level.
                      sChargeStartLevel = ModUtils.getEbDefault(this, 4);
                        Logger2.debug(TAG, "mChargeStartLevel " + sChargeStartLevel);

                        // emergency battery: turn on charging
                        Logger2.debug(TAG, "Battery Type is emergency; turn on charging");
                        currentChargingMode = 1;
                    } else if (sBatteryType == 2) {
                        SharedPreferences modsSettings = PreferenceManager
                                .getDefaultSharedPreferences(BatteryMonitorService.this);
                        boolean chargeMode = modsSettings.getBoolean(
                                "efficiency_mode", false);
                        sChargeMode = (chargeMode) ? 1 : 0;
                        Logger2.debug(TAG, "mChargeMode " + sChargeMode);

                        // The mode is broadcast as soon as it is read from preferences, before the
                        // thresholds are chosen.
                        sendBatteryModeBroadcast();

                        // Mode 0 uses stop 100 and start 99, so charging turns on at 99 or below
                        // and off at 100; mode 1 takes both levels from ModUtils.getEbDefault.
                        if (sChargeMode == 0) {
                            sChargeStopLevel = 100;
                            sChargeStartLevel = sChargeStopLevel - 1;
                        } else {
                            sChargeStartLevel = ModUtils.getEbDefault(this, 2);
                            sChargeStopLevel = ModUtils.getEbDefault(this, 3);

                        }

                        Logger2.debug(TAG, "mChargeStartLevel " + sChargeStartLevel);
                        Logger2.debug(TAG, "mChargeStopLevel " + sChargeStopLevel);

                        // re-evaluate the battery state when the charging mode preference changes
                        mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
                            @Override
                            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                                Logger2.debug(TAG, "Settings key changed: " + key);
                                if (key.equals("efficiency_mode")) {
                                    boolean chargeMode = prefs.getBoolean("efficiency_mode", false);
                                    sChargeMode = (chargeMode) ? 1 : 0;
                                    Logger2.debug(TAG, "Setting change : mChargeMode " + sChargeMode);
                                    // reset battery type
                                    resetBatteryStatus();
                                    Intent i = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                                    onBatteryIntent(i, false);
                                }
                            }
                        };
                        modsSettings.registerOnSharedPreferenceChangeListener(mPrefsListener);

                        // Initial decision for type 2, with start level 20 for example: level 35
                        // turns charging off, and level 20 turns it on.
                        if (modLevel > sChargeStartLevel) {
                            // let's turn off charging if the battery level is
                            //higher than sChargeStartLevel
                            Logger2.debug(TAG, "level is " + modLevel + " turn off charging");
                            currentChargingMode = 0;
                        } else {
                            // otherwise turn on charging
                            Logger2.debug(TAG, "level is " + modLevel + " turn on charging");
                            currentChargingMode = 1;
                        }
                    } else if (sModDevice!=null && -1 == intent.getIntExtra("mod_level", -1)) {
                        sBatteryType=100;
                    }
                }
            } catch (IllegalStateException e) {
                Logger2.errorWithCause(TAG, "Error reading battery state ", e);
                sBatteryType = 0;
            } catch (NumberFormatException e) {
                Logger2.errorWithCause(TAG, "Error reading battery mode ", e);
                sChargeMode=0;
            }

            // This runs after the type has been resolved, so the notification uses the type just
            // read.
            updateNotification(intent, updateNotification);

            ModBattery modBattery;
            // Charging control applies only to types 2 and 3; other types only get the
            // notification update.
            if (sBatteryType == 3
                    || sBatteryType == 2) {
                if (mModManager != null) {
                    modBattery = mModManager.getClassManager(ModBattery.class);
                    if (modBattery != null) {
                        // Property 7 is compared with, and written as, the charging mode, so 0 is
                        // read as off and 1 as on.
                        int currentCharging = modBattery.getIntProperty(7);
                        if (sBatteryType == 2) {
                            Logger2.debug(TAG, "currentChargingMode is " + currentCharging);
                            // On later type 2 broadcasts, charging follows the two thresholds.
                            // With start 20 and stop 80, charging that is off at 50 stays off and
                            // turns on at 20; once on, it stays on at 50 and turns off at 80.
                            if (currentCharging == 0 &&
                                    modLevel <= sChargeStartLevel) {
                                Logger2.debug(TAG, "turn on charging");
                                currentChargingMode = 1;
                            } else if (currentCharging == 1 &&
                                    modLevel >= sChargeStopLevel) {
                                Logger2.debug(TAG, "turn off charging");
                                currentChargingMode = 0;
                            }
                        }

                        // The property is written only when a mode was chosen and it differs from
                        // the current value, which avoids redundant writes on every broadcast.
                        if ((currentChargingMode != -1) && (currentChargingMode!=currentCharging)) {
                            modBattery.setIntProperty(7,
                                    currentChargingMode);
                        }
                    }
                }
            }
        }
        else {
            // Reached when the manager or mod device is null, such as after a disconnect or when
            // no usable mod was found.
            Logger2.error(TAG, "Could not read battery Info");
            resetBatteryStatus();
            ModNotificationManager.getInstance(getApplicationContext()).dismissMainNotification();
        }
    }

    /**
     * The broadcast can only be received by holders of the MOD_INTERNAL permission, and the
     * foreground flag gives it foreground delivery priority.
     */
    private void sendBatteryModeBroadcast() {
        Intent intent = new Intent("com.motorola.modservice.BATTERY_MODE");
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.putExtra("mode", sChargeMode);
        Logger2.debug(TAG, "Sending Intent to set system property " + intent.toUri(0));
        sendBroadcast(intent, "com.motorola.mod.permission.MOD_INTERNAL");
    }

    /**
     * Picks the notification text and icon from the battery type, the mod level and status, the
     * phone's charging status and the plug type; type 0 dismisses it and type 100 shows a fixed
     * connected notification.
     */
    private void updateNotification(Intent intent, boolean showMainNotification) {
        // remove notification if battery type is unknown
        if (sBatteryType == 0) {
            Logger2.debug(TAG, "Remove notification for BATTERY_USAGE_TYPE_UNKNOWN");
            ModNotificationManager.getInstance(getApplicationContext()).
                    dismissMainNotification();
            return;
        }

        // show notification if battery type is no battery
        if (sBatteryType == 100) {
            Logger2.debug(TAG, "Mod with no battery");
            ModNotificationManager.getInstance(getApplicationContext()).
                    showBatteryModeNotification(getResources().getString(R.string.notify_mod_connected), null , R.drawable.ic_mod_notif, null, false);
            return;
        }

        try {

            // The mod level is scaled by the phone's EXTRA_SCALE; a missing mod_level extra gives
            // -1 with the default scale.
            int modLevel = (int) (100f * (intent.getIntExtra("mod_level", -1))
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));

            int deviceStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);

            // The plug type prefers the plugged_raw extra, then EXTRA_PLUGGED, then 0.
            int plugType = intent.getIntExtra("plugged_raw", intent.getIntExtra(
                    BatteryManager.EXTRA_PLUGGED, 0));

            int modStatus = intent.getIntExtra(
                    "mod_status",
                    BatteryManager.BATTERY_STATUS_UNKNOWN);

            modStatus = ModUtils.adjustState(modStatus, sBatteryType, plugType);

            Logger2.debug(TAG, modLevel + ":" + modStatus);

            // Both the state check and ModUtils.isUpdateAllowed must pass; otherwise the battery
            // state is reset and the notification dismissed.
            if (ModUtils.isValidState(modStatus, modLevel) && ModUtils.isUpdateAllowed(sBatteryType, sChargeMode, sChargeStartLevel)) {
                String levelString = ModUtils.formatPercent(modLevel);
                String paraText = null;
                String iconText = null;
                int iconDrawable = R.drawable.ic_mod_notif;

                // battery level text
                iconText = getResources().getString(R.string.notify_mod_battery_level,levelString );

                // status string
                if (modStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                    paraText = getResources().getString(R.string.notify_mod_charging);
                    iconDrawable = R.drawable.ic_mod_notif_charging_mod;

                } else {
                    if (deviceStatus == BatteryManager.BATTERY_STATUS_CHARGING) {

                        if (ModUtils.isActiveStatus(plugType)) {
                            // With the phone plugged in and charging, the phone-charging text
                            // appears only while the mod is below 100; at 100 the notification
                            // shows no status line.
                            if (modLevel < 100)
                                paraText = getResources().getString(R.string.notify_phone_charging);
                        } else if (sBatteryType == 2 ||
                                sBatteryType == 3) {
                            iconDrawable = R.drawable.ic_mod_notif_charging_core;
                            paraText = getResources().getString(R.string.notify_transferring);
                        }

                    } else if(modLevel > 0) {
                        // mod level has a valid value greater than 0
                        int deviceLevel = (int) (100f * (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));

                        if (!ModUtils.isActiveStatus(plugType)) {
                            Logger2.debug(TAG, "Battery type is " + sBatteryType);
                            Logger2.debug(TAG, "Transfer restartLevel is " + sChargeStartLevel);
                            // For type 2 with an unplugged phone, transferring is shown in mode 0
                            // or while the phone level is at or below the stop level. In mode 1
                            // with stop 80, phone level 60 shows transferring and 90 shows paused.
                            if (sBatteryType == 2
                                    && (sChargeMode == 0
                                    || deviceLevel <= sChargeStopLevel)) {
                                iconDrawable = R.drawable.ic_mod_notif_charging_core;
                                paraText = getResources().getString(R.string.notify_transferring);
                            } else if (sBatteryType == 2 ||
                                    sBatteryType == 3) {
                                paraText = getResources().getString(R.string.notify_transfer_paused);
                            }
                        } else if (deviceLevel == 100 && modLevel == 100) {
                            Logger2.debug(TAG, "Charging complete!");
                            paraText = getResources().getString(R.string.notify_charing_complete);
                        }
                    }


                    // Set battery level warning
                    if (modLevel == 0) {
                        iconDrawable = R.drawable.ic_mod_notif_zero;
                        iconText = getResources().getString(R.string.notify_mod_battery_empty, levelString);
                    } else if (modLevel <= 15) {
                        iconText = getResources().getString(R.string.notify_mod_battery_low, levelString);
                    }
                }

                // The last argument is true only for type 2.
                ModNotificationManager.getInstance(getApplicationContext()).
                        showBatteryModeNotification(iconText, paraText,
                                iconDrawable, null, sBatteryType == 2);
            } else {
                Logger2.debug(TAG, "Notification removed:" +
                        "modLevel=" + modLevel + "," +
                        "modStatus=" + modStatus + "," +
                        "mBatteryType=" + sBatteryType + "," +
                        "mChargeMode=" + sChargeMode + "," +
                        "mChargeStartLevel=" + sChargeStartLevel);
                resetBatteryStatus();
                ModNotificationManager.getInstance(getApplicationContext()).dismissMainNotification();
            }

        } catch (Exception ex) {
            // On an exception the current notification is left as it was.
            Logger2.error(TAG, "Error in updateNotification " + ex.getMessage());
        }
    }

    /**
     * Builds the same kind of status text as updateNotification from the current sticky intent and
     * the static state, returning the notify_connected text when the state check fails or reading
     * fails. Here the plug check and mod level below 100 are combined, so a plugged phone with a
     * full mod falls through to the transferring text for types 2 and 3. A mod at 0 that is not
     * charging gets the notify_mod_empty text.
     */
    public static String getBatteryStatusText(Context context) {

        String statusString = context.getResources().getString(R.string.notify_connected);

        try {
            // If no sticky battery intent is returned, the exception handler keeps the default
            // text.
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int modLevel = (int) (100f * (intent.getIntExtra("mod_level", -1)) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            int deviceLevel = (int) (100f * (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            int deviceStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            int plugType = intent.getIntExtra("plugged_raw", intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
            int modStatus = intent.getIntExtra("mod_status", BatteryManager.BATTERY_STATUS_UNKNOWN);

            modStatus = ModUtils.adjustState(modStatus, sBatteryType, plugType);

            Logger2.debug(TAG, "getBatteryStatusText -> modStatus = " + modStatus + ";modLevel = " + modLevel);

            Logger2.debug(TAG, "getBatteryStatusText -> deviceStatus = " + deviceStatus + ";deviceLevel = " + deviceLevel);

            Logger2.debug(TAG, "getBatteryStatusText -> plugType = " + plugType);

            Logger2.debug(TAG, "getBatteryStatusText -> mBatteryType = " + sBatteryType);
            Logger2.debug(TAG, "getBatteryStatusText -> mChargeMode = " + sChargeMode);
            Logger2.debug(TAG, "getBatteryStatusText -> mChargeStartLevel = " + sChargeStartLevel);

            if (ModUtils.isValidState(modStatus, modLevel)
                    && ModUtils.isUpdateAllowed(sBatteryType, sChargeMode, sChargeStartLevel)) {

                if (modStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                    statusString = context.getResources().getString(R.string.notify_mod_charging);
                } else if (deviceStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (ModUtils.isActiveStatus(plugType) && modLevel < 100) {
                        statusString = context.getResources().getString(R.string.notify_phone_charging);
                    } else if (sBatteryType == 2 ||
                            sBatteryType == 3) {
                        statusString = context.getResources().getString(R.string.notify_transferring);
                    }
                } else {
                    if(modLevel > 0) {
                        if (ModUtils.isActiveStatus(plugType) && deviceLevel == 100
                                && modLevel == 100) {
                            Logger2.debug(TAG, "Charging complete!");
                            statusString = context.getResources().getString(R.string.notify_charing_complete);
                        } else {
                            if (sBatteryType == 2
                                    && (sChargeMode == 0
                                    || deviceLevel <= sChargeStopLevel)) {

                                statusString = context.getResources().getString(R.string.notify_transferring);
                            } else if (sBatteryType == 2 ||
                                    sBatteryType == 3) {

                                statusString = context.getResources().getString(R.string.notify_transfer_paused);
                            }
                        }
                    } else {
                        statusString = context.getResources().getString(R.string.notify_mod_empty);
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "Error in getBatteryStatusText " + ex.getMessage());
        }

        Logger2.debug(TAG, "getBatteryStatusText -> statusString = " + statusString);

        return statusString;
    }

    /**
     * Reads the current sticky intent on attach and records the warning level already shown: 0 or
     * 15 for empty or low, 100 for full, and removed otherwise. showModBatteryToast later uses
     * this to avoid repeating a warning. A missing mod_level gives a negative level and no toast.
     */
    private void showBatteryToastOnAttach(final Context context) {
        Logger2.debug(TAG, "showBatteryToastOnAttach");

        Intent i = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (i != null) {
            Logger2.error(TAG, i.toUri(0));
            int modLevel = (int) (100f * (i.getIntExtra("mod_level", -1)) / i.getIntExtra(BatteryManager.EXTRA_SCALE, 100));

            Logger2.debug(TAG, "showBatteryToastOnAttach -> modLevel = " + modLevel);
            if (modLevel >= 0) {
                final String toastText;
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                if (modLevel == 0) {
                    // save level to prefs, we remove the value if the user charged the battery.
                    prefs.edit().putInt("battery_level_preference", 0).apply();
                    Logger2.debug(TAG, "showBatteryToastOnAttach -> put savedLevel = 0");
                    toastText = getResources().getString(R.string.mod_connected_battery_empty,
                            ModUtils.formatPercent(modLevel));
                } else if (modLevel <= 15) {
                    // save level to prefs, we remove the value if the user charged the battery.
                    prefs.edit().putInt("battery_level_preference", 15).apply();
                    Logger2.debug(TAG, "showBatteryToastOnAttach -> put savedLevel = 15");
                    toastText = getResources().getString(R.string.mod_connected_battery_low,
                            ModUtils.formatPercent(modLevel));
                } else {
                    if (modLevel==100) {
                         prefs.edit().putInt("battery_level_preference", 100).apply();
                         Logger2.debug(TAG, "showBatteryToastOnAttach -> put savedLevel = 100");
                    } else {
                         prefs.edit().remove("battery_level_preference").apply();
                         Logger2.debug(TAG, "showBatteryToastOnAttach -> removed savedLevel");
                    }
                    toastText = getResources().getString(R.string.mod_connected_battery_level,
                        ModUtils.formatPercent(modLevel));
                }

                // The toast is posted to the main-thread handler; its message view is centered
                // when it can be found.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
                        Logger2.debug(TAG, "showBatteryToastOnAttach -> toastText = " + toastText);
                        TextView text = (TextView)toast.getView().findViewById(android.R.id.message);
                        if(text != null)
                        { text.setGravity(Gravity.CENTER); }
                        toast.show();
                    }
                });
            }
        }
    }

    /**
     * Shows at most one low toast and one empty toast per discharge, using the saved level. For
     * example, with nothing saved, level 12 toasts low and saves 15; 11 shows nothing; 0 toasts
     * empty and saves 0; after that nothing is shown until charging or a level above 15 clears the
     * saved value.
     */
    private void showModBatteryToast(Intent intent) {
        if (intent != null) {

            int plugType = intent.getIntExtra("plugged_raw", intent.getIntExtra(
                    BatteryManager.EXTRA_PLUGGED, 0));

            int modStatus = intent.getIntExtra(
                    "mod_status",
                    BatteryManager.BATTERY_STATUS_UNKNOWN);

            modStatus = ModUtils.adjustState(modStatus, sBatteryType, plugType);

            // Final so the posted runnable can read it.
            final int modLevel = (int) (100f * (intent.getIntExtra("mod_level", -1)) / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            Logger2.debug(TAG, "showModBatteryToast: modeStatus = "+ modStatus + ";modLevel = " + modLevel);

            if (!ModUtils.isValidState(modStatus, modLevel)) {
                Logger2.debug(TAG, "showModBatteryToast: invalid battery level. The battery is detached?");
            } else {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                int savedLevel = prefs.getInt("battery_level_preference", -1);
                Logger2.debug(TAG, "showModBatteryToast: get savedLevel = "+ savedLevel);

                // While the mod charges, the saved level is cleared, except that a saved 100 is
                // kept as long as the mod stays at 100.
                if (modStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                    // make sure we reset the notification level after the user fully charges the battery.
                    if (savedLevel==100) {
                        if (modLevel != 100) {
                            prefs.edit().remove("battery_level_preference").apply();
                        }
                    }
                    else {
                        prefs.edit().remove("battery_level_preference").apply();
                    }

                } else if ((savedLevel==100 && modLevel < 100) || (modLevel > 15)) {
                    prefs.edit().remove("battery_level_preference").apply();
                } else if (savedLevel != 0 && (savedLevel != 15 || modLevel <= 0)) {
                    // only show the toast if it was not already shown for this level
                    if (ModUtils.isActiveStatus(plugType)) {
                        Logger2.debug(TAG, "externalChargerPlugged, we do not show low battery toast");
                    } else {
                        final String percent = ModUtils.formatPercent(modLevel);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String showToastInfo = getResources().getString(
                                        R.string.notify_mod_battery_low, percent);
                                // The saved level is written inside the runnable, at the time the
                                // toast is actually shown.
                                if (modLevel == 0) {
                                    showToastInfo = getResources().getString(
                                            R.string.notify_mod_battery_empty, percent);
                                    // save level to prefs
                                    prefs.edit().putInt("battery_level_preference", 0).apply();
                                } else {
                                   // save level to prefs
                                    prefs.edit().putInt("battery_level_preference", 15).apply();
                                }
                                Logger2.debug(TAG, "Showing Toast " + showToastInfo);
                                Toast.makeText(getApplicationContext(), showToastInfo, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Setting the type to 0 makes the next onBatteryIntent read the type again and makes
     * updateNotification dismiss the notification. The start level and mode return to -1,
     * sChargeStopLevel is not touched, and the preference listener is unregistered so a new one
     * can be registered without piling up.
     */
    private void resetBatteryStatus() {
        Logger2.debug(TAG, "resetBatteryStatus");
        sBatteryType = 0;
        sChargeStartLevel = -1;
        sChargeMode = -1;
        if (mPrefsListener != null) {
            SharedPreferences modsSettings = PreferenceManager
                    .getDefaultSharedPreferences(BatteryMonitorService.this);
            modsSettings.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
            mPrefsListener = null;
        }
    }

}
