/*
 * Drives the firmware-update flow for attached mods as a started service. onStartCommand binds to
 * the mod manager service and turns each incoming action into a numbered Message, and a Handler on
 * a private HandlerThread runs the checks, notifications, downloads, installs and a phased
 * recovery. The handler and its helpers share the connected flag and the modManager set by the
 * service connection, and most cases re-queue a copy of their message every second until the bind
 * completes. Per-mod state lives in the ModContract.CONTENT_URI_MOD row matched by vid, pid and
 * uid, and the cases read and write that row instead of fields. FirmwareAlarmUtils alarms and the
 * battery and permission receivers feed new intents or messages back into the same handler.
 */
package com.motorola.modservice.ui.ota;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.RemoteException;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModManager;
import com.motorola.modservice.ModPermissionActivity;
import com.motorola.modservice.ui.Logger2;
import com.motorola.modservice.ui.ModNotificationManager;
import com.motorola.modservice.ui.ModUtils;
import com.motorola.modservice.ui.ZeroUuidHolder;
import com.motorola.modservice.ui.intro.IntroProducts;
import com.motorola.modservice.ui.settings.DownloadSettingsActivity;
import com.motorola.modservice.ui.settings.ErrorHandlerService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Mod update service.
 */
public class FirmwareUpdateService extends Service {

    /**
     * Background thread whose Looper runs the handler, so every case below runs one at a time, in
     * order and off the main thread. It is started in onCreate and quit in onDestroy.
     */
    HandlerThread handlerThread;
    /**
     * Single entry point for all update work. onStartCommand, the receivers and the cases
     * themselves post numbered messages here. onDestroy sets it to null after removing the pending
     * messages.
     */
    private Handler handler;
    private Looper looper;
    /**
     * Created once in onCreate but registered only through registerBatteryReceiver, after an
     * install is refused for low battery.
     */
    private BatteryLevelReceiver batteryReceiver = null;
    /**
     * Tracks whether batteryReceiver is registered, so that it is registered and unregistered at
     * most once. registerBatteryReceiver, isBatteryOk, BatteryLevelReceiver and onDestroy all flip
     * it and must keep it in step with the real registration.
     */
    private boolean batteryReceiverRegistered = false;
    /**
     * Lets an OTA_INTERVAL broadcast change the timeout length stored by FirmwareAlarmUtils. If
     * the ota_timer extra is missing, the length falls back to FirmwareAlarmUtils.ONE_DAY_MILLIS.
     */
    private BroadcastReceiver intervalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.motorola.modservice.ui.OTA_INTERVAL")) {
                    long timeout = intent.getLongExtra("ota_timer", FirmwareAlarmUtils.ONE_DAY_MILLIS);
                    FirmwareAlarmUtils.setTimeoutMillis(timeout);
                    Logger2.debug(logTag, "Setting Ota timer " + timeout);
                }
            }
        }
    };
    /**
     * True only between onServiceConnected and onServiceDisconnected. Each handler case that
     * touches modManager checks it first and otherwise retries later.
     */
    private boolean connected;
    /**
     * Raw binder interface wrapped by modManager. Both are set together on connect and cleared
     * together on disconnect.
     */
    private IModManager modManagerService;
    private ModManager modManager;
    /**
     * Receives the result of the bindService call made in onStartCommand. It publishes modManager
     * and the connected flag that the handler cases read.
     */
    private ServiceConnection modServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.debug(logTag, "connected to service");
            modManagerService = IModManager.Stub.asInterface(service);
            modManager = new ModManager(FirmwareUpdateService.this, modManagerService);
            // Set after modManager is built, so a case that sees connected as true finds a usable
            // manager.
            connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger2.debug(logTag, "service disconnected");

            // After a disconnect every connection-dependent case falls into its one-second retry
            // loop until a new bind succeeds.
            modManager = null;
            modManagerService = null;
            connected = false;
        }
    };

    /**
     * Returns null, so clients cannot bind. The service is reached only through startService
     * intents handled in onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Log tag shared by every log call in this class and its inner receivers.
     */
    public static String logTag = "MODS-" + FirmwareUpdateService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.debug("TAG", "onCreate");
        batteryReceiver = new BatteryLevelReceiver();
        // The thread must be started before getLooper is called, because getLooper waits for the
        // thread to create its Looper and a thread that never starts would give no Looper.
        handlerThread = new HandlerThread("FirmwareUpdateSrv");
        handlerThread.start();
        // The interval receiver is registered only when Logger2.warnEnabled is set. onDestroy
        // unregisters it under the same condition, so both checks must stay the same or
        // unregisterReceiver will fail on a receiver that was never registered.
        if (Logger2.warnEnabled) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.motorola.modservice.ui.OTA_INTERVAL");
            getApplicationContext().registerReceiver(intervalReceiver, filter);
        }
        looper = handlerThread.getLooper();
        // Each case reads its pid, vid and uid from msg.getData(). A missing uid parcel is
        // replaced by ZeroUuidHolder.ZERO_UUID in most cases, and that value is then used to match
        // ContentProvider rows.
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Asks the mod manager to check for new firmware, records the auto-install
                    // choice, then re-arms the daily OTA_CHECK alarm with the same extras so the
                    // check repeats.
                    case 101: // check for update
                        if (connected) {
                            try {
                                Bundle extras = msg.getData();
                                // The same uid lookup with a ZeroUuidHolder.ZERO_UUID fallback is
                                // repeated in most cases and helpers, so every lookup for one mod
                                // uses the same key.
                                ParcelUuid parcelUid = extras.getParcelable("uid");
                                UUID uid;
                                if (null == parcelUid) {
                                    uid = ZeroUuidHolder.ZERO_UUID;
                                } else {
                                    uid = parcelUid.getUuid();
                                }
                                // Both branches write the row, so a message without auto_install
                                // resets the stored flag to 0 and turns off any earlier
                                // auto-install.
                                if (extras.getBoolean("auto_install", false)) {
                                    setAutoInstall(getContentResolver(), true, extras);
                                } else {
                                    setAutoInstall(getContentResolver(), false, extras);
                                }

                                // The flag is removed so the extras passed on to the alarm below
                                // do not ask for another redownload when the timer fires.
                                if (extras.getBoolean("redownload", false)) {
                                    extras.remove("redownload");
                                    // User Requested Redownload, so cancel
                                    ModNotificationManager.getInstance(getApplicationContext()).
                                            cancelAllFirmwareNotifications(extras);
                                }
                                // The trailing false is passed straight to the manager. No result
                                // comes back here, and no notification is posted by this case.
                                modManager.checkForModFirmwareUpdate(
                                        extras.getInt("pid"),
                                        extras.getInt("vid"),
                                        uid, false);
                                // Cancelling first keeps a single OTA_CHECK alarm pending, so
                                // repeated checks move the next one a full day later instead of
                                // stacking alarms.
                                FirmwareAlarmUtils.cancelTimer(getApplicationContext(), "com.motorola.modservice.ui.OTA_CHECK");
                                FirmwareAlarmUtils.startTimer(getApplicationContext(), extras,
                                        "com.motorola.modservice.ui.OTA_CHECK",
                                        FirmwareAlarmUtils.ONE_DAY_MILLIS);
                            } catch (Exception e) {
                                Logger2.error(logTag, "error checking for updates " + e.getMessage());
                            }
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            // The Looper recycles msg once handleMessage returns, so a fresh
                            // Message copies its what and data before being re-posted. It retries
                            // every 1000 ms with no limit until connected turns true.
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                        }
                        break;
                    // Fills in any missing version, release notes and size from the row. It then
                    // either starts the download itself (auto-install or bootloader mode) or
                    // decides whether the user sees an update notification.
                    case 102: // show update notification
                        if (connected) {
                            Bundle extras = msg.getData();
                            ParcelUuid parcelUid = extras.getParcelable("uid");
                            UUID uid;
                            if (null == parcelUid) {
                                uid = ZeroUuidHolder.ZERO_UUID;
                            } else {
                                uid = parcelUid.getUuid();
                            }
                            // Each value is read from the row only when the sender did not supply
                            // it, so values in the intent take priority over stored ones.
                            if (!extras.containsKey("version")) {
                                extras.putString("version", getUpdateVersion(extras));
                            }
                            if (!extras.containsKey("release_notes")) {
                                extras.putString("release_notes", getUpdateDetails(extras));
                            }
                            if (!extras.containsKey("size")) {
                                extras.putLong("size", getUpdateSize(extras));
                            }
                            // Checks only mods that getModList(true) returns. Any exception,
                            // including a null list, leaves isAttached false and sends the flow to
                            // the bootloader or timer-cancel branch.
                            boolean isAttached = false;
                            try {
                                List<ModDevice> mods = modManager.getModList(true);
                                for (ModDevice device : mods) {
                                    if (device.getUniqueId().equals(uid)) {
                                        isAttached = true;
                                    }
                                }
                            } catch (Exception e) {
                                isAttached = false;
                            }
                            if (isAttached) {
                                // Auto-install is used up here. The flag is cleared before the
                                // download starts, so the next update notification for this mod
                                // waits for the user again.
                                if (getAutoInstall(getContentResolver(), extras)) {
                                    setAutoInstall(getContentResolver(), false, extras);
                                    // A code of 0 skips user consent and posts a download message.
                                    // Any other code shows the download as cancelled instead.
                                    int status = extras.getInt("code");
                                    if (status == 0) {
                                        Logger2.debug(logTag, "Auto INstall: so not waiting for user consent");
                                        Message startDownload = handler.obtainMessage(103);
                                        startDownload.setData(extras);
                                        handler.sendMessage(startDownload);
                                    } else {
                                        ModNotificationManager.getInstance(getApplicationContext())
                                                .showDownloadFailed(extras,
                                                        ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_CANCELLED);
                                    }
                                } else {
                                    // From here the notification depends on the row's
                                    // ignore_release, update_version and num_ignore columns, which
                                    // case 112 updates when the user dismisses the notification.
                                    Logger2.debug(logTag, "Not Auto Install: so waiting for user consent");
                                    // Check Ignore conditions
                                    String[] projection = new String[]{"update_version",
                                            "num_ignore", "ignore_release"};

                                    String selection = "vid=? and pid=? and uid=?";

                                    int pid = extras.getInt("pid");
                                    String[] selectionArgs = {String.valueOf(extras.getInt("vid")),
                                            String.valueOf(pid), uid.toString()};

                                    Cursor cursor = getApplicationContext().getContentResolver()
                                            .query(ModContract.CONTENT_URI_MOD, projection,
                                                    selection, selectionArgs, null);

                                    String release = null;
                                    String version = null;
                                    int currentCount = 0;
                                    // Only the first matching row is read. With no row, release
                                    // and version stay null, and the first branch below runs.
                                    if (null != cursor && 0 != cursor.getCount()) {
                                        cursor.moveToFirst();
                                        int idx = cursor.getColumnIndex("ignore_release");
                                        release = cursor.getString(idx);

                                        idx = cursor.getColumnIndex("update_version");
                                        version = cursor.getString(idx);

                                        idx = cursor.getColumnIndex("num_ignore");
                                        currentCount = cursor.getInt(idx);
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }

                                    // A release that differs from the stored one restarts the
                                    // count. For example, if ignore_release is 2.0 and
                                    // update_version is 2.1, ignore_release becomes 2.1,
                                    // num_ignore becomes 0, and the notification shows.
                                    if ((release == null) || (!release.equals(version))) {
                                        ModUpdateStore.setIgnoreRelease(
                                                getContentResolver(), uid.toString(), version);
                                        ModUpdateStore.setIgnoreCount(getContentResolver(), uid.toString(), 0);
                                        ModNotificationManager.getInstance(getApplicationContext()).
                                                showFirmwareUpdateNotification(extras);
                                    } else {
                                        Logger2.debug(logTag, "Ignore Threshold currentCount:" + currentCount);
                                        // For the same release: -1 means the user agreed to
                                        // further reminders and always sees them. A count of 0, 1
                                        // or 2 still shows the notification. Once case 112 has
                                        // raised the count to 3, the notification is suppressed.
                                        if (currentCount == -1) {
                                            ModNotificationManager.getInstance(getApplicationContext())
                                                    .showFirmwareUpdateNotification(extras);
                                        } else if (currentCount < 3) {
                                            ModNotificationManager.getInstance(getApplicationContext()).
                                                    showFirmwareUpdateNotification(extras);
                                        } else {
                                            Logger2.debug(logTag, "Ignore Threshold : so not displaying notification");
                                        }
                                    }
                                }
                            } else {
                                // With the target mod not attached, bootloader mode starts the
                                // download directly when code is 0. Otherwise it moves to the
                                // recovery flow of case 106.
                                if (ModUtils.isInBootloaderMode(modManager)) {
                                    if (extras.getInt("code") == 0) {
                                        setAutoInstall(getContentResolver(), false, extras);
                                        Logger2.debug(logTag, "Bootloader mode: so not waiting for user consent");
                                        Message startDownload = handler.obtainMessage(103);
                                        startDownload.setData(extras);
                                        handler.sendMessage(startDownload);
                                    } else {
                                        Message forceFirmwareRecovery = handler.obtainMessage(106);
                                        forceFirmwareRecovery.setData(extras);
                                        handler.sendMessage(forceFirmwareRecovery);
                                    }
                                } else {
                                    // No mod attached and not in bootloader: stop the timers
                                    FirmwareAlarmUtils.cancelTimer(getApplicationContext(),
                                            "com.motorola.modservice.ui.OTA_CHECK");
                                    // Both the daily check and the mandatory-repost alarm stop.
                                    // They are restarted by a later check or dismissal for this
                                    // mod.
                                    FirmwareAlarmUtils.cancelTimer(getApplicationContext(),
                                            "com.motorola.modservice.ui.OTA_REPOST");
                                }
                            }
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                        }
                        break;
                    // Starts the firmware download through the mod manager and shows a progress
                    // notification.
                    case 103: // start download
                        if (connected) {
                            try {
                                Bundle extras = msg.getData();
                                ParcelUuid parcelUid = extras.getParcelable("uid");
                                UUID uid;
                                if (null == parcelUid) {
                                    uid = ZeroUuidHolder.ZERO_UUID;
                                } else {
                                    uid = parcelUid.getUuid();
                                }
                                boolean isWifiOnly;
                                // A per-request choice in the extras wins. Otherwise the global
                                // Wi-Fi-only setting from ModUtils decides.
                                if (extras.containsKey("dnwld_wifi_only")) {
                                    isWifiOnly = extras.getBoolean("dnwld_wifi_only");
                                } else {
                                    isWifiOnly = ModUtils.isWifiOnlyDownload(getApplicationContext());
                                }
                                modManager.downloadModFirmware(extras.getInt("pid"),
                                        extras.getInt("vid"),
                                        uid, isWifiOnly);
                                // Once a download is requested, the mandatory-update reminder
                                // alarm is no longer needed and is cancelled.
                                FirmwareAlarmUtils.cancelTimer(getApplicationContext(), "com.motorola.modservice.ui.OTA_REPOST");
                                // The -1 progress is the same value onStartCommand passes when a
                                // progress broadcast has no percent extra.
                                ModNotificationManager.getInstance(getApplicationContext())
                                        .showDownloadProgress(extras, -1);
                            } catch (Exception e) {
                                Logger2.error(logTag, "error requesting download " + e.getMessage());
                            }
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                        }
                        break;
                    // Cancels the pending firmware update for the mod in the extras through
                    // cancelFirmwareUpdate, once the manager is connected.
                    case 105: // cancel update
                        Logger2.debug(logTag, "CANCEL_UPDATE_MSG");
                        if (connected) {
                            Bundle extras = msg.getData();
                            cancelFirmwareUpdate(extras);
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                        }
                        break;
                    // Installs a downloaded package on the attached mod, or falls back to
                    // recovery, an attach prompt or a charge prompt.
                    case 104: // install update
                        Logger2.debug(logTag, "INSTALL_UPDATE_MSG");
                        if (connected) {
                            try {
                                Bundle extras = msg.getData();
                                ParcelUuid parcelUid = extras.getParcelable("uid");
                                UUID uid;
                                if (null == parcelUid) {
                                    uid = ZeroUuidHolder.ZERO_UUID;
                                } else {
                                    uid = parcelUid.getUuid();
                                }
                                Logger2.debug(logTag, "INSTALL_UPDATE_MSG UID IS" + uid);
                                // Only the first attached mod is compared. Its pid, vid and uid
                                // must all equal the extras for the install to go ahead.
                                List<ModDevice> mods = modManager.getModList(true);
                                if (!(mods.isEmpty())) {
                                    ModDevice mod = mods.get(0);
                                    Logger2.debug(logTag, "INSTALL_UPDATE_MSG " + mod.getProductId() + ":" + mod.getVendorId() + ":" + mod.getUniqueId());
                                    if ((mod.getProductId() == extras.getInt("pid")) &&
                                            (mod.getVendorId() == extras.getInt("vid")) &&
                                            (mod.getUniqueId().compareTo(uid) == 0)) {
                                        Logger2.debug(logTag, "INSTALL_UPDATE_MSG ; Requesting update");
                                        // An explicit firmware_uri in the extras wins. Otherwise
                                        // the row's update_uri column is used.
                                        String uri = extras.getString("firmware_uri");
                                        if (null == uri) {
                                            uri = getUpdateUri(extras);
                                        }
                                        Uri firmwareUri = Uri.parse(uri);
                                        Logger2.debug(logTag, "INSTALL_UPDATE_MSG URI is " + firmwareUri.toString());
                                        // Result 0 means the install started. Result 1 means low
                                        // battery: the battery receiver is armed so the install
                                        // can be retried once charge recovers. Any other value is
                                        // treated as an immediate failure.
                                        int result = modManager.installOtaPackage(mods.get(0), firmwareUri, false);
                                        if (result == 0) {
                                            Logger2.debug(logTag, "INSTALL started");
                                            ModNotificationManager.getInstance(getApplicationContext())
                                                    .showInstallInProgress(extras, false);
                                        } else if (result == 1) {
                                            registerBatteryReceiver();
                                            Logger2.debug(logTag, "INSTALL failed because of low battery");
                                            ModNotificationManager.getInstance(getApplicationContext())
                                                    .showChargeBatteryNotification(extras, true);
                                        } else {
                                            // install failed, let the user retry downloading
                                            Logger2.debug(logTag, "INSTALL failed right away, so going to give the user to retry downloading");
                                            // Code 1 marks the bundle as failed before the failure
                                            // notification is built, which lets the user retry the
                                            // download.
                                            extras.putInt("code", 1);
                                            ModNotificationManager.getInstance(getApplicationContext()).
                                                    showUpdateFailed(extras, true);
                                        }
                                    } else {
                                        // go to attach/nothing state. we are not same mod
                                        ModNotificationManager.getInstance(getApplicationContext()).
                                                showAttachModNotification(extras);
                                    }
                                } else {
                                    // An empty list in bootloader mode is treated as a mod needing
                                    // recovery. The recovery install of case 107 goes through the
                                    // permission check first.
                                    if (ModUtils.isInBootloaderMode(modManager)) {
                                        Logger2.debug(logTag, "INSTALL_UPDATE_MSG in bootloader mode");
                                        Message forceFirmwareRecovery =
                                                handler.obtainMessage(107);
                                        forceFirmwareRecovery.setData(extras);
                                        dispatchWithPermissions(forceFirmwareRecovery);
                                    } else {
                                        // go to attach/nothing state. connected list is empty
                                        Logger2.debug(logTag, "INSTALL_UPDATE_MSG Connected List is empty");
                                        // isBatteryOk also arms the battery receiver when the
                                        // level is low, so a later charge can resume pending
                                        // installs.
                                        if (isBatteryOk()) {
                                            ModNotificationManager.getInstance(getApplicationContext()).
                                                    showAttachModNotification(extras);
                                        } else {
                                            ModNotificationManager.getInstance(getApplicationContext()).
                                                    showChargeBatteryNotification(extras, false);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger2.error(logTag, "error requesting install");
                                e.printStackTrace();
                            }
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                        }
                        break;
                    // Runs the recovery steps in order. The retry phase stored in ModUpdateStore
                    // selects the step, and each failed install in case 107 posts this message
                    // again to move to the next phase.
                    case 106: // perform recovery
                        Logger2.debug(logTag, "PERFORM_RECOVERY_MSG");
                        if (connected) {
                            try {
                                Bundle extras = msg.getData();
                                // A ModDevice in the extras wins. Otherwise findModDevice looks
                                // one up by uid, pid and vid.
                                ModDevice mod = extras.getParcelable("mod");
                                if (null == mod) {
                                    mod = findModDevice(extras);
                                }
                                List<ModDevice> mods = modManager.getModList(true);
                                int phase = ModUpdateStore.getRetryPhase(getContentResolver(), extras);
                                // Recovery proceeds only when no mod shows as attached and the
                                // target device is known. The device's ids then overwrite the
                                // extras so later messages use the right mod.
                                if ((mods.isEmpty()) && (mod != null)) {
                                    extras.putInt("pid", mod.getProductId());
                                    extras.putInt("vid", mod.getVendorId());
                                    extras.putParcelable("uid", new ParcelUuid(mod.getUniqueId()));
                                    Logger2.debug(logTag, "PERFORM_RECOVERY_MSG " + mod.getProductId() + ":" + mod.getVendorId() + ":" + mod.getUniqueId());
                                    int status = ModUtils.getUpdateStatus(getApplicationContext(),
                                            mod.getUniqueId().toString(), mod.getProductId(), mod.getVendorId());

                                    // Set when the recovery was requested by the mod
                                    boolean handleForcedRecovery = false;
                                    // The flag is removed from the bundle once read, so passing
                                    // the same extras on to later messages does not restart
                                    // recovery a second time.
                                    if (extras.getBoolean("req_fmw_trigger", false)) {
                                        handleForcedRecovery = true;
                                        extras.remove("req_fmw_trigger");
                                    }

                                    // In a waiting state a requested recovery starts over
                                    if (handleForcedRecovery &&
                                            (status == 8 || status == 9 || status == 12 || status == 11)) {
                                        phase = 0;
                                        ModUpdateStore.setRetryPhase(getContentResolver(),
                                                phase, extras);
                                        Logger2.warn(logTag, "PERFORM_RECOVERY_MSG in waiting state " +
                                                status + " so restarting recovery");
                                    }

                                    // Phase 0 asks the user to start recovery. Phase 1 moves to 2
                                    // and retries case 107 with the recovery image. Phase 2 moves
                                    // to 3 and re-downloads through case 101 with auto-install on.
                                    // Phase 3 or above ends the attempt.
                                    if (phase == 0) {
                                        extras.putInt("fmw_update_status_curr", status);
                                        Logger2.debug(logTag, "REQUEST_CONSENT_FOR_FIRMWARE_UPDATE_ACTION Starting Warning activity");
                                        ModNotificationManager.getInstance(getApplicationContext())
                                                .startRecovery(extras);
                                    } else if (phase == 1) {
                                        Logger2.debug(logTag, "Recovery: last image didn't work , trying recovery image");
                                        phase = 2;
                                        ModUpdateStore.setRetryPhase(getContentResolver(),
                                                phase, extras);
                                        // The phase is saved before the message is sent, because
                                        // case 107 reads the stored phase, not the message, to
                                        // pick its install variant.
                                        Message recoveryInstall = handler.obtainMessage(107);
                                        recoveryInstall.setData(extras);
                                        dispatchWithPermissions(recoveryInstall);
                                    } else if (phase == 2) {
                                        // The pending update is cancelled and auto-install is set,
                                        // so the fresh check in case 101 leads to a download
                                        // without user consent.
                                        Logger2.debug(logTag, "Recovery Image Failed, trying redownload");
                                        cancelFirmwareUpdate(extras);
                                        setAutoInstall(getContentResolver(), true, extras);
                                        phase = 3;
                                        ModUpdateStore.setRetryPhase(getContentResolver(),
                                                phase, extras);
                                        Message startDownload = handler.obtainMessage(101);
                                        startDownload.setData(extras);
                                        handler.sendMessage(startDownload);
                                    } else {
                                        // Reached when the stored phase is 3 or any other value.
                                        // The phase is reset to 0 so the next request begins again
                                        // from the user prompt.
                                        Logger2.debug(logTag, "Recovery failing, even the redownload didn't work");
                                        extras.putInt("code", 1);
                                        ModNotificationManager.getInstance(getApplicationContext())
                                                .showRecoverySuccess(extras);
                                        ModUpdateStore.setRetryPhase(getContentResolver(),
                                                0, extras);
                                    }
                                } else {
                                    Logger2.debug(logTag, "PERFORM_RECOVERY_MSG, modList is not empty, should not need to recover");
                                }
                            } catch (Exception e) {
                                Logger2.error(logTag, "error installing recovery update " + e.getMessage());
                            }
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                        }
                        break;
                    // Installs on the recovering mod according to the stored phase. Phase 1
                    // installs with a null URI and false, phase 2 with a null URI and true, and
                    // phase 3 from the firmware URI.
                    case 107: // recovery install
                        if (connected) {
                            try {
                                Bundle extras = msg.getData();
                                ModDevice mod = extras.getParcelable("mod");
                                if (null == mod) {
                                    mod = findModDevice(extras);
                                }
                                if (null != mod) {
                                    int phase = ModUpdateStore.getRetryPhase(getContentResolver(), extras);
                                    int result = -1;
                                    // For phase 0 or an unknown phase no install runs and result
                                    // stays -1. That takes the result != 0 branch below and sends
                                    // case 106, which then prompts the user.
                                    if (phase == 1) {
                                        result = modManager.installOtaPackage(mod, null, false);
                                    } else if (phase == 2) {
                                        result = modManager.installOtaPackage(mod, null, true);
                                    } else if (phase == 3) {
                                        String uri = extras.getString("firmware_uri");
                                        if (null == uri) {
                                            uri = getUpdateUri(extras);
                                        }
                                        Uri firmwareUri = Uri.parse(uri);
                                        result = modManager.installOtaPackage(mod, firmwareUri, false);
                                    }

                                    // The in-progress notification is shown only for phase 1, and
                                    // not when the install was refused for low battery.
                                    if (result != 1 && phase == 1) {
                                        ModNotificationManager.getInstance(getApplicationContext())
                                                .showInstallInProgress(extras, true);
                                    }

                                    // Results 1 and 3 are both handled as low battery. The
                                    // receiver resumes the install later instead of moving
                                    // recovery to its next phase.
                                    if (result == 1 || result == 3) {
                                        registerBatteryReceiver();
                                        Logger2.debug(logTag, "Recovery install failed because of Low Battery");
                                        ModNotificationManager.getInstance(getApplicationContext())
                                                .showChargeBatteryNotification(extras, true);
                                    } else if (result != 0) {
                                        // Any other nonzero result moves recovery to its next
                                        // phase. For example, a phase 1 failure here makes case
                                        // 106 store phase 2 and retry with the recovery image.
                                        Message forceFirmwareRecovery =
                                                handler.obtainMessage(106);
                                        forceFirmwareRecovery.setData(extras);
                                        handler.sendMessage(forceFirmwareRecovery);
                                    }
                                } else {
                                    // Without a matching device there is nothing to recover, so
                                    // the firmware notifications for these extras are removed.
                                    ModNotificationManager.getInstance(getApplicationContext())
                                            .cancelAllFirmwareNotifications(extras);
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                        }
                        break;
                    // Runs when a certified mod finishes enumerating. The branches are checked in
                    // order, so a recovered mod or an expired check takes priority over the stored
                    // update status.
                    case 108: { // mod attached, check the update state
                        Bundle extras = msg.getData();
                        ParcelUuid extrauid = extras.getParcelable("uid");
                        UUID uuid = extrauid.getUuid();
                        int pid = extras.getInt("pid");
                        int vid = extras.getInt("vid");
                        int status = ModUtils.getUpdateStatus(getApplicationContext(),
                                uuid.toString(), pid, vid);

                        // Retry phase 3 means the re-download recovery step was reached. Together
                        // with status 10 or 12, this is treated as a finished recovery.
                        int retryPhase = ModUpdateStore.getRetryPhase(getContentResolver(), extras);
                        // After recovery the phase is reset to 0, recovery is shown as done, the
                        // pending update is cancelled and a fresh check is posted.
                        if (retryPhase == 3
                                || status == 10 ||
                                status == 12) {
                            Logger2.debug(logTag, "Mod recovered ");
                            ModUpdateStore.setRetryPhase(getContentResolver(),
                                    0, extras);
                            Logger2.debug(logTag, "Mod recovered ");
                            extras.putInt("code", 0);
                            ModNotificationManager.getInstance(getApplicationContext())
                                    .showRecoveryDone(extras);
                            cancelFirmwareUpdate(extras);
                            Message checkUpdate = handler.obtainMessage(101);
                            checkUpdate.setData(extras);
                            handler.sendMessage(checkUpdate);
                        } else if (FirmwareUpdateService.this.isOtaCheckExpired(extras, getContentResolver())) {
                            Logger2.debug(logTag, "Last OTA Expired, so checking again");
                            cancelFirmwareUpdate(extras);
                            Message startDownload = handler.obtainMessage(101);
                            startDownload.setData(extras);
                            handler.sendMessage(startDownload);
                        } else if (status == 3) {
                            // A downloaded update is installed right away, with firmware_uri
                            // copied from the row so case 104 does not need to query it again.
                            Logger2.debug(logTag, "Update Downloaded, installing the update");
                            Message installNow = handler.obtainMessage(104);
                            String uri = getUpdateUri(extras);
                            extras.putString("firmware_uri", uri);
                            installNow.setData(extras);
                            handler.sendMessage(installNow);
                        } else if (status == 9) {
                            Logger2.debug(logTag, "Mod Attach: Waiting for space");
                        } else if (status == 4) {
                            Logger2.debug(logTag, "Mod Attach: Install in progress");
                        } else if (status == 11 ||
                                status == 12) {
                            if (isBatteryOk()) {
                                // With at least 20 percent battery the stored update is installed
                                // now. Otherwise the charge notification is shown again.
                                Logger2.debug(logTag, "Mod Attach: Battery is ok now, going to install");
                                Message installNow = handler.obtainMessage(104);
                                String uri = getUpdateUri(extras);
                                extras.putString("firmware_uri", uri);
                                installNow.setData(extras);
                                handler.sendMessage(installNow);
                            } else {
                                Logger2.debug(logTag, "Mod Attach: Battery still low, keep noti");
                                ModNotificationManager.getInstance(getApplicationContext())
                                        .showChargeBatteryNotification(extras, true);
                            }
                        } else if (status == 8) {
                            Logger2.debug(logTag, "Mod Attach: Still waiting for network to download");
                        } else if (status == 7) {
                            // The failed update is cancelled before a new check so the manager
                            // starts from a clean state.
                            Logger2.debug(logTag, "Mod Attach: install/download fail, so checking again");
                            cancelFirmwareUpdate(extras);
                            Message startDownload = handler.obtainMessage(101);
                            startDownload.setData(extras);
                            handler.sendMessage(startDownload);
                        } else if (status == 1) {
                            // The stored offer is still valid, so case 102 is posted again and
                            // still applies the ignore-count rules.
                            Logger2.debug(logTag, "Last OTA Still Valid, so try reposting the noti");
                            postUpdateNotification(extras);
                        } else {
                            Logger2.debug(logTag, "Mod Attach: updateState:" + status +
                                    " Not doing anything");
                        }
                        break;
                    }
                    // Shows success or failure after an install finishes, but only for updates
                    // whose row marks them as managed.
                    case 111: // firmware update done
                        if (connected) {
                            Bundle updateDone = msg.getData();
                            // Returning here ends handleMessage for this message, in the same way
                            // break does.
                            if (!isManagedOta(updateDone)) {
                                Logger2.warn(logTag, "Update is not managed by us, don't show any notifications");
                                return;
                            }

                            // A missing code defaults to 1, so an update-done intent without it is
                            // treated as a failure.
                            int code = updateDone.getInt("code", 1);
                            if (code == 0) {
                                // success - show update complete
                                String name = getProductName(updateDone);
                                Logger2.debug(logTag, "ACTION_MOD_FIRMWARE_UPDATE_DONE for " + name);
                                updateDone.putString("product", name);
                                ModNotificationManager.getInstance(getApplicationContext())
                                        .showUpdateDone(updateDone);
                            } else {
                                // in recovery mode the notification stays
                                if (ModUpdateStore.getRetryPhase(getContentResolver(), updateDone) ==
                                        0) {
                                    // Outside recovery (phase 0), the failure is shown if the mod
                                    // is attached, ignored in bootloader mode, and otherwise
                                    // re-checked in 10 seconds through the REPOST_INSTALL_FAILED
                                    // alarm, which onStartCommand turns into case 109.
                                    updateDone.putString("product", getProductName(updateDone));
                                    if (ModUtils.isModAttached(modManager, updateDone)) {
                                        ModNotificationManager.getInstance(getApplicationContext())
                                                .showUpdateFailed(updateDone, true);
                                    } else if (ModUtils.isInBootloaderMode(modManager)) {
                                        Logger2.debug(logTag, "Ignoring the install fail as the phone in bootloader");
                                    } else {
                                        Logger2.debug(logTag, "Reposting the install fail as no mod attached");
                                        FirmwareAlarmUtils.startTimer(getApplicationContext(), updateDone,
                                                "com.motorola.modservice.ui.REPOST_INSTALL_FAILED",
                                                10000L);
                                    }
                                } else {
                                    // During recovery the failure is always re-checked through the
                                    // same 10-second alarm instead of being shown at once.
                                    Logger2.debug(logTag, "Reposting the install fail as we are in recovery mode");
                                    FirmwareAlarmUtils.startTimer(getApplicationContext(), updateDone,
                                            "com.motorola.modservice.ui.REPOST_INSTALL_FAILED",
                                            10000L);
                                }
                                Logger2.error(logTag, "UPDATE_DONE Failed:" + code);
                            }
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                            break;
                        }
                        break;
                    // Handles the REPOST_INSTALL_FAILED alarm: it shows the failure, or in
                    // bootloader mode moves recovery to its next phase, then cancels that alarm.
                    case 109: // repost install fail notification
                        if (connected) {
                            Logger2.debug(logTag, "hanlding OTA_REPOST_INSTALL_FAIL_NOTI_MSG");
                            Bundle updateFailed = msg.getData();
                            ParcelUuid parcelUid = updateFailed.getParcelable("uid");
                            UUID uid;
                            if (null == parcelUid) {
                                uid = ZeroUuidHolder.ZERO_UUID;
                            } else {
                                uid = parcelUid.getUuid();
                            }
                            int pid = updateFailed.getInt("pid");
                            int vid = updateFailed.getInt("vid");
                            // The returned status is not used. The call only queries the row for
                            // this mod.
                            ModUtils.getUpdateStatus(getApplicationContext(), uid.toString(), pid, vid);
                            if (!ModUtils.isInBootloaderMode(modManager)) {
                                ModNotificationManager.getInstance(getApplicationContext())
                                        .showUpdateFailed(updateFailed, true);
                            } else {
                                Logger2.debug(logTag, "INSTALL FAIL Repost msg in bootloader mode, so trying next recovery stage");
                                Message forceFirmwareRecovery =
                                        handler.obtainMessage(106);
                                forceFirmwareRecovery.setData(updateFailed);
                                handler.sendMessage(forceFirmwareRecovery);
                            }
                            FirmwareAlarmUtils.cancelTimer(getApplicationContext(), "com.motorola.modservice.ui.REPOST_INSTALL_FAILED");
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                        }
                        break;
                    // Runs when the user swipes away the update notification. It manages the
                    // mandatory-update repost alarm or the ignore counter used by case 102.
                    case 112: { // update notification dismissed
                        Bundle bundle = msg.getData();
                        ParcelUuid parcelUid = bundle.getParcelable("uid");
                        UUID uid;
                        if (null == parcelUid) {
                            uid = ZeroUuidHolder.ZERO_UUID;
                        } else {
                            uid = parcelUid.getUuid();
                        }
                        // A mandatory update is reposted by the OTA_REPOST alarm after 10800000
                        // ms, which is three hours. onStartCommand turns that alarm into a new
                        // case 102 message.
                        if (isMandatoryUpdate(bundle)) {
                            Logger2.debug(logTag, "Mandatory update, starting the timer on dismiss");
                            FirmwareAlarmUtils.startTimer(getApplicationContext(), bundle,
                                    "com.motorola.modservice.ui.OTA_REPOST",
                                    10800000L);
                        } else {
                            // A count of -1 marks consent to future reminders and is never
                            // incremented here.
                            int currentCount = ModUpdateStore.getIgnoreCount(getContentResolver(), uid.toString());
                            if (-1 == currentCount) {
                                Logger2.debug(logTag, "user consent to receive next notification");
                            } else {
                                int numIgnore = currentCount + 1;
                                Logger2.debug(logTag, "Incrementing the ignore count on dismiss");
                                // The third dismissal starts ErrorHandlerService with the
                                // reminder-consent action and the same bundle, so the user can
                                // choose whether to keep getting reminders.
                                if (numIgnore == 3) {
                                    Intent dialogIntent = new Intent("com.motorola.modservice.ui.MOD_UPDATE_REMINDER_CONSENT_ACTION");
                                    dialogIntent.setClass(getApplicationContext(),
                                            ErrorHandlerService.class);
                                    dialogIntent.putExtras(bundle);
                                    getApplication().startService(dialogIntent);
                                }

                                // The count is capped at 3. For example, a stored 2 becomes 3 and
                                // shows the dialog, while a stored 3 gives 4 here and is not
                                // written, so case 102 keeps suppressing.
                                if (numIgnore <= 3) {
                                    ModUpdateStore.setIgnoreCount(getContentResolver(),
                                            uid.toString(), currentCount + 1);
                                }
                            }
                        }
                        break;
                    }
                    // Applies a new Wi-Fi-only download preference to one mod, or to every mod
                    // waiting in update_status 8.
                    case 110: // change download preferences
                        if (connected) {
                            try {
                                Bundle extras = msg.getData();
                                boolean isWifiOnly;
                                if (extras.containsKey("dnwld_wifi_only")) {
                                    isWifiOnly = extras.getBoolean("dnwld_wifi_only");
                                } else {
                                    isWifiOnly = ModUtils.isWifiOnlyDownload(getApplicationContext());
                                }
                                int pid = extras.getInt("pid");
                                int vid = extras.getInt("vid");
                                ParcelUuid parcelUid = extras.getParcelable("uid");
                                UUID uid;
                                if (null == parcelUid) {
                                    uid = ZeroUuidHolder.ZERO_UUID;
                                } else {
                                    uid = parcelUid.getUuid();
                                }
                                // The != compares references, so only the ZeroUuidHolder.ZERO_UUID
                                // object assigned above for a missing uid takes the else branch.
                                if (uid != ZeroUuidHolder.ZERO_UUID) {
                                    Logger2.debug(logTag, "Changing Download Prefs " + isWifiOnly);
                                    modManager.changeDownloadPreference(pid, vid, uid, isWifiOnly);
                                } else {
                                    // One 110 message is posted per row with update_status 8.
                                    // These messages carry no dnwld_wifi_only extra, so each one
                                    // uses the global Wi-Fi-only setting when it runs.
                                    List<Message> changeDownload = getPendingMessages(8, 110);
                                    if (changeDownload != null) {
                                        for (Message cdMsgs : changeDownload) {
                                            handler.sendMessage(cdMsgs);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger2.error(logTag, "error requesting download " + e.getMessage());
                            }
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                        }
                        break;

                    // Sent by onStartCommand when the system restarts the service with no intent.
                    // Only for status 5 or 6 does it clear the notification of the first attached
                    // mod.
                    case 113: // service restarted
                        if (connected) {
                            Logger2.debug(logTag, "SERVICE_RESCHEULED to cancel the notification");
                            // getConnectedMod returns the first attached mod, or null when none is
                            // attached or the remote call fails.
                            ModDevice mod = getConnectedMod();
                            if (mod != null) {
                                int vid = mod.getVendorId();
                                int pid = mod.getProductId();
                                UUID uid = mod.getUniqueId();
                                int status = ModUtils.getUpdateStatus(getApplicationContext(), uid.toString(), pid, vid);
                                Logger2.debug(logTag, "status=" + status);
                                if (status == 5 ||
                                        status == 6) {
                                    ModNotificationManager.getInstance(getApplicationContext()).
                                            cancelNotificationForDevice(vid, pid, uid);
                                }
                            }
                        } else {
                            Logger2.debug(logTag, "Not connected to ModManager Service");
                            Message retry = Message.obtain(handler);
                            retry.copyFrom(msg);
                            handler.sendMessageDelayed(retry, 1000);
                        }
                        break;
                    default:
                        Logger2.error(logTag, "Invalid Message; How did i get here?");
                        break;
                }

            }
        };

    }

    /**
     * Reads update_managed_ota for the mod in the extras. Any nonzero value means managed, and a
     * missing row or null cursor means not managed.
     */
    private boolean isManagedOta(Bundle extras) {
        boolean isManagedOta = false;
        int pid = extras.getInt("pid");
        int vid = extras.getInt("vid");
        ParcelUuid parcel = extras.getParcelable("uid");
        UUID uid;
        if (null == parcel) {
            uid = ZeroUuidHolder.ZERO_UUID;
        } else {
            uid = parcel.getUuid();
        }

        String[] projection = new String[]{"update_managed_ota"};

        String selection = "vid=? and pid=? and uid=?";

        String[] whereArgs = {String.valueOf(vid), String.valueOf(pid), uid.toString()};
        int managedOta = 0;
        Cursor cursor = getContentResolver().query(ModContract.CONTENT_URI_MOD,
                projection,
                selection, whereArgs, null);

        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("update_managed_ota");
            managedOta = cursor.getInt(idx);
            Logger2.debug(logTag, "Managed OTA value:" + managedOta);

            isManagedOta = (managedOta != 0);
        }

        if (cursor != null) {
            cursor.close();
        }
        return isManagedOta;
    }


    /**
     * Searches getModList(false) for a device whose uid, pid and vid all match the extras. It
     * returns null when the uid parcel is missing, when nothing matches, or when any exception
     * occurs.
     */
    private ModDevice findModDevice(Bundle extras) {
        int pid = extras.getInt("pid");
        int vid = extras.getInt("vid");

        try {
            ParcelUuid parcel = extras.getParcelable("uid");
            if (null != parcel) {
                UUID uid = parcel.getUuid();
                List<ModDevice> mods = modManager.getModList(false);
                for (ModDevice device : mods) {
                    if (device.getUniqueId().equals(uid)) {
                        if ((device.getProductId() == pid) && (device.getVendorId() == vid)) {
                            return device;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.debug(logTag, "Canot find ModDevice pid:" + pid + " vid:" + vid);
        }
        return null;
    }

    /**
     * Returns the first entry of the attached-mod list. A RemoteException is printed and gives
     * null, like an empty list.
     */
    private ModDevice getConnectedMod() {
        try {
            List<ModDevice> devices = modManager.getModList(true);
            if ((null != devices) && (devices.size() > 0)) {
                return devices.get(0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when last_update_check is at least ONE_DAY_MILLIS in the past. Otherwise it re-arms
     * OTA_CHECK for the rest of the day. With no row it returns false and leaves the alarms alone.
     */
    private boolean isOtaCheckExpired(Bundle extras, ContentResolver resolver) {
        int pid = extras.getInt("pid");
        int vid = extras.getInt("vid");
        ParcelUuid parcel = extras.getParcelable("uid");
        UUID uid;
        if (null == parcel) {
            uid = ZeroUuidHolder.ZERO_UUID;
        } else {
            uid = parcel.getUuid();
        }

        String[] projection = new String[]{"last_update_check"};

        String selection = "vid=? and pid=? and uid=?";

        String[] whereArgs = {String.valueOf(vid), String.valueOf(pid), uid.toString()};
        boolean isExpired = false;

        Cursor cursor = resolver.query(ModContract.CONTENT_URI_MOD,
                projection,
                selection, whereArgs, null);
        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("last_update_check");
            long lastTime = cursor.getLong(idx);
            Logger2.debug(logTag, "last check time value:" + lastTime);

            long currentTime = System.currentTimeMillis();
            long update_delta = currentTime - lastTime;
            // For example, with a one-day interval and a last check 30 hours ago, the delta is
            // past the limit and the mod is checked again at once.
            if ((update_delta) >= FirmwareAlarmUtils.ONE_DAY_MILLIS) {
                isExpired = true;
                Logger2.debug(logTag, "Ota check expired");
            } else {
                Logger2.debug(logTag, "Last check was in " + update_delta);
                FirmwareAlarmUtils.cancelTimer(getApplicationContext(),
                        "com.motorola.modservice.ui.OTA_CHECK");
                // Cancel-then-start leaves one OTA_CHECK alarm, timed to fire exactly one interval
                // after the last check.
                FirmwareAlarmUtils.startTimer(getApplicationContext(), extras,
                        "com.motorola.modservice.ui.OTA_CHECK",
                        FirmwareAlarmUtils.ONE_DAY_MILLIS - update_delta);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return isExpired;
    }

    /**
     * Reads the row's auto_install column for the mod in the extras. A missing row, a null cursor
     * or a stored 0 all give false.
     */
    private boolean getAutoInstall(ContentResolver resolver, Bundle bundle) {
        int pid = bundle.getInt("pid");
        int vid = bundle.getInt("vid");
        ParcelUuid parcel = bundle.getParcelable("uid");
        UUID uid = null;
        if (null == parcel) {
            uid = ZeroUuidHolder.ZERO_UUID;
        } else {
            uid = parcel.getUuid();
        }

        String[] projection = new String[]{"auto_install"};

        String selection = "vid=? and pid=? and uid=?";

        String[] selectionArgs = {String.valueOf(vid), String.valueOf(pid), uid.toString()};

        int autoInstall = 0;
        Cursor cursor = resolver.query(ModContract.CONTENT_URI_MOD,
                projection,
                selection, selectionArgs, null);

        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("auto_install");
            autoInstall = cursor.getInt(idx);
            Logger2.debug(logTag, "getAutoInstall value:" + autoInstall);
        }

        if (cursor != null) {
            cursor.close();
        }
        return (autoInstall != 0);
    }

    /**
     * Writes auto_install as 1 or 0 on the existing row. update never inserts, so a count below 1
     * means no row matched the vid, pid and uid.
     */
    private void setAutoInstall(ContentResolver resolver, boolean setAutoInstall, Bundle extras) {
        int pid = extras.getInt("pid");
        int vid = extras.getInt("vid");
        ParcelUuid parcelUid = extras.getParcelable("uid");
        UUID uid = null;
        if (null == parcelUid) {
            uid = ZeroUuidHolder.ZERO_UUID;
        } else {
            uid = parcelUid.getUuid();
        }

        ContentValues values = new ContentValues();
        int autoInstallValue = setAutoInstall ? 1 : 0;
        values.put("auto_install", autoInstallValue);

        String[] selectionArgs = {String.valueOf(vid), String.valueOf(pid), uid.toString()};
        Logger2.debug(logTag, "Setting auto install to " + autoInstallValue + " for " + String.valueOf(vid) + " " + String.valueOf(pid) + " " + uid.toString());
        int count = resolver.update(ModContract.CONTENT_URI_MOD, values,
                "vid=? and pid=? and uid=?", selectionArgs);

        // The flag is read back only for the log line. This runs a second provider query on each
        // write.
        Logger2.error(logTag, "setAutoInstall count " + count + "read back " + getAutoInstall(resolver, extras));

        if (count < 1) {
            Logger2.error(logTag, "setAutoInstall failed " + count);
        }
    }

    /**
     * Asks the mod manager to cancel any pending update for the mod in the extras. Every
     * exception, including a null modManager, is logged and swallowed, so callers can use it on
     * any path.
     */
    private void cancelFirmwareUpdate(Bundle extras) {
        try {
            ParcelUuid parcelUid = extras.getParcelable("uid");
            UUID uid;
            if (null == parcelUid) {
                uid = ZeroUuidHolder.ZERO_UUID;
            } else {
                uid = parcelUid.getUuid();
            }
            modManager.cancelModFirmwareUpdate(
                    extras.getInt("pid"),
                    extras.getInt("vid"),
                    uid);
        } catch (Exception e) {
            Logger2.error(logTag, "error canceling update " + e.getMessage());
        }
    }

    /**
     * Registering only when the flag is clear keeps a single live registration, so
     * BatteryLevelReceiver runs once per battery change instead of once per failed install.
     */
    private void registerBatteryReceiver() {
        if (!batteryReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(batteryReceiver, intentFilter);
            batteryReceiverRegistered = true;
        }
    }

    private boolean isBatteryOk() {
        Intent batteryStatus = null;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        batteryStatus = registerReceiver(null, intentFilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // The raw EXTRA_LEVEL is compared with 20 without scaling. For example, a level of 19
        // returns false and arms the receiver, while 20 returns true and removes any registered
        // receiver.
        boolean batteryOK = (level >= 20);
        Logger2.debug(logTag, "Battery (" + level + ") OK to install " + batteryOK);
        if (batteryOK) {
            if (batteryReceiverRegistered) {
                unregisterReceiver(batteryReceiver);
                batteryReceiverRegistered = false;
            }
        } else {
            registerBatteryReceiver();
        }
        return batteryOK;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start while disconnected calls bindService again. The handler's retry loops wait
        // for onServiceConnected.
        if (connected == false) {
            Intent bindIntent = new Intent("com.motorola.mod.action.BIND_MANAGER");
            bindIntent.setComponent(ModManager.MOD_SERVICE_NAME);
            bindService(bindIntent, modServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // A null intent or action is treated as a system restart of the sticky service and posts
        // case 113. This path returns START_NOT_STICKY.
        if ((intent == null) || (intent.getAction() == null)) {
            Logger2.debug(logTag, "FirmwareUpdateService restarted here");
            Message msg = handler.obtainMessage(113);
            handler.sendMessage(msg);
        } else {
            // Alarm intents carry the mod's bundle under MOD_DEVICE. It is unpacked into the
            // top-level extras so the rest of this method reads pid, vid and uid the same way for
            // every source.
            if (intent.hasExtra("ALARM_TRIGGER")) {
                Logger2.debug(logTag, "onStartCommand triggered by alarm event intent is " + intent.toUri(0));
                Bundle alarmExtra = intent.getBundleExtra("MOD_DEVICE");
                intent.removeExtra("MOD_DEVICE");
                intent.removeExtra("ALARM_TRIGGER");
                intent.putExtras(alarmExtra);
            }
            Logger2.debug(logTag, "onStartCommand intent is " + intent.toUri(0));
            Bundle extras = intent.getExtras();
            ParcelUuid parcelUid = extras.getParcelable("uid");
            UUID uid;
            if (null == parcelUid) {
                uid = ZeroUuidHolder.ZERO_UUID;
            } else {
                uid = parcelUid.getUuid();
            }
            // Mods that are not certified, or that have vendor id 66, are skipped. Any other mod
            // is handed to case 108 to act on its stored update state.
            if (intent.getAction().equals("com.motorola.mod.action.MOD_ENUMERATION_DONE")) {
                ModDevice device = intent.getParcelableExtra("mod");
                Logger2.debug(logTag, "Mod Attach Action to check for updates");
                if (!ModUtils.isCertified(getApplicationContext(), uid.toString()) ||
                        (device.getVendorId() == 66)) {
                    Logger2.debug(logTag, "Uncertified Mod Attached, Not checking for updates");
                    return Service.START_NOT_STICKY;
                }
                Logger2.debug(logTag, "Checking for updates");
                Message msg = handler.obtainMessage(108);
                msg.setData(extras);
                handler.sendMessage(msg);
            } else if (intent.getAction().equals("com.motorola.modservice.ui.OTA_CHECK")) {
                Logger2.debug(logTag, "Mod OTA_CHECK Action to check for updates");
                if (!ModUtils.isCertified(getApplicationContext(), uid.toString())) {
                    Logger2.debug(logTag, "Uncertified Mod Attached, Not checking for updates");
                    return Service.START_NOT_STICKY;
                }
                // Any pending update is cancelled before the periodic check so the new check
                // starts without leftover state.
                cancelFirmwareUpdate(intent.getExtras());
                Logger2.debug(logTag, "Checking for updates");
                Message msg = handler.obtainMessage(101);
                msg.setData(extras);
                handler.sendMessage(msg);
            } else if (intent.getAction().equals("com.motorola.modservice.ui.OTA_REPOST")) {
                Logger2.debug(logTag, "mandatory update reposting noti");
                postUpdateNotification(extras);
            } else if (intent.getAction().equals("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_AVAILABLE")) {
                // Every update-available broadcast goes through case 102, so the attach check,
                // auto-install and ignore rules all apply.
                Logger2.debug(logTag, "Update Available intent, show notification");
                Message msg = handler.obtainMessage(102);
                msg.setData(extras);
                handler.sendMessage(msg);
            } else if (intent.getAction().equals("com.motorola.modservice.ui.DISMISS_FIRMWARE_NOTIF")) {
                Logger2.debug(logTag, "update notification dismissed");
                Message msg = handler.obtainMessage(112);
                msg.setData(extras);
                handler.sendMessage(msg);
            } else if (intent.getAction().equals("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD")) {
                // A missing size gives -1 and downloads at once. For example, 60000000 bytes opens
                // DownloadSettingsActivity, while 10000000 bytes posts case 103.
                long size = intent.getLongExtra("size", -1);
                // updates over 50 MB let the user pick the download settings first
                if (size > 52428800L) {
                    Intent startDownload = new Intent("com.motorola.modservice.ui.USER_SELECT_DOWNLOAD");
                    startDownload.setClass(getApplicationContext(), DownloadSettingsActivity.class);
                    startDownload.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startDownload.putExtras(intent.getExtras());
                    getApplicationContext().startActivity(startDownload);
                } else {
                    Logger2.debug(logTag, "Start Downloading update");
                    Message downloadUpdate = handler.obtainMessage(103);
                    downloadUpdate.setData(intent.getExtras());
                    handler.sendMessage(downloadUpdate);
                }

                // ACTION_CLOSE_SYSTEM_DIALOGS closes system dialogs such as the notification shade
                // after the user's choice, whichever branch ran.
                Intent dismissIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                getApplicationContext().sendBroadcast(dismissIntent);
            } else if (intent.getAction().equals("com.motorola.modservice.ui.START_FW_DOWNLOAD")) {
                Logger2.debug(logTag, "Start Downloading update");
                Message downloadUpdate = handler.obtainMessage(103);
                downloadUpdate.setData(intent.getExtras());
                handler.sendMessage(downloadUpdate);
            } else if (intent.getAction().equals("com.motorola.mod.action.MOD_FIRMWARE_DOWNLOAD_STATUS")) {
                // Routes download progress and results. Progress updates the notification,
                // completion goes to install through the permission check, network loss pauses,
                // and other failures enter recovery in bootloader mode or show a failure.
                ModManager.FirmwareDownloadStatus status =
                        (ModManager.FirmwareDownloadStatus) intent.getSerializableExtra("status");

                if (ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_IN_PROGRESS.equals(status)) {
                    Logger2.debug(logTag, "Update Downloding, update progress");
                    int percent = intent.getIntExtra("percent", -1);
                    ModNotificationManager.getInstance(getApplicationContext()).
                            showDownloadProgress(intent.getExtras(), percent);
                } else if (ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_DONE.equals(status)) {
                    Logger2.debug(logTag, "Update Downloaded intent, installing the update");
                    Message installUpdate = handler.obtainMessage(104);
                    installUpdate.setData(intent.getExtras());
                    dispatchWithPermissions(installUpdate);
                } else if (ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_NO_WIFI.equals(status) ||
                        ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_NETWORK.equals(status)) {
                    Logger2.debug(logTag, "Download Paused because of no network");
                    ModNotificationManager.getInstance(getApplicationContext())
                            .showDownloadPausedNotification(extras, status, true);
                } else if (ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_CANCELLED.equals(status)) {
                    // In bootloader mode a cancelled or failed download goes straight to recovery
                    // instead of a failure notification.
                    Logger2.debug(logTag, "Download cancelled by the server");
                    if (ModUtils.isInBootloaderMode(modManager)) {
                        Message forceFirmwareRecovery =
                                handler.obtainMessage(106);
                        forceFirmwareRecovery.setData(extras);
                        handler.sendMessage(forceFirmwareRecovery);
                    } else {
                        ModNotificationManager.getInstance(getApplicationContext())
                                .showDownloadFailed(intent.getExtras(), status);
                    }
                } else {
                    Logger2.debug(logTag, "Download Failed: " + status + ", Reset Update ");
                    if (ModUtils.isInBootloaderMode(modManager)) {
                        Message forceFirmwareRecovery =
                                handler.obtainMessage(106);
                        forceFirmwareRecovery.setData(extras);
                        handler.sendMessage(forceFirmwareRecovery);
                    } else {
                        ModNotificationManager.getInstance(getApplicationContext())
                                .showDownloadFailed(intent.getExtras(), status);
                    }
                }
            } else if (intent.getAction().equals("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_DONE")) {
                // The update-done intent is handed to case 111, which first checks that the update
                // is managed.
                Message updateDone = handler.obtainMessage(111);
                updateDone.setData(extras);
                handler.sendMessage(updateDone);
            } else if (intent.getAction().equals("com.motorola.mod.action.MOD_REQUEST_FIRMWARE")) {
                // A firmware request from the mod supersedes any pending install-failure repost,
                // so that alarm is cancelled first.
                Logger2.debug(logTag, "Cancelling the INSTALL_FAIL_NOTI");
                FirmwareAlarmUtils.cancelTimer(getApplicationContext(),
                        "com.motorola.modservice.ui.REPOST_INSTALL_FAILED");
                // Vendor id 66 is ignored. Other devices have their ids, product name and the
                // req_fmw_trigger flag copied into the extras before case 106 runs.
                ModDevice device = intent.getParcelableExtra("mod");
                if (device.getVendorId() != 66) {
                    extras.putInt("vid", device.getVendorId());
                    extras.putInt("pid", device.getProductId());
                    extras.putString("product", getProductName(extras));
                    extras.putParcelable("uid", new ParcelUuid(device.getUniqueId()));
                    extras.putBoolean("req_fmw_trigger", true);
                    Message updateFailed = handler.obtainMessage(106);
                    updateFailed.setData(extras);
                    handler.sendMessage(updateFailed);
                } else {
                    Logger2.warn(logTag, "Ignoring REQUEST_FIRMWARE because MDK Developer PID");
                }
            } else if (intent.getAction().equals("com.motorola.modservice.ui.PERFORM_RECOVERY")) {
                // A user retry always restarts recovery at phase 1, the first install attempt of
                // case 107.
                Logger2.debug(logTag, "User wants to retry the RECOVERY");
                ModUpdateStore.setRetryPhase(getContentResolver(), 1, extras);
                Message recoveryInstall = handler.obtainMessage(107);
                recoveryInstall.setData(extras);
                dispatchWithPermissions(recoveryInstall);
            } else if (intent.getAction().equals("com.motorola.mod.action.MOD_FW_UPDATE_CANCELLED")) {
                // A missing reason defaults to 2. Only reason 1 reposts the update notification
                // with code 1, and every other value clears the firmware notifications.
                int reason = intent.getIntExtra("reason", 2);
                if (reason == 1) {
                    extras.putInt("code", 1);
                    ModNotificationManager.getInstance(getApplicationContext()).
                            showFirmwareUpdateNotification(extras);
                } else {
                    ModNotificationManager.getInstance(getApplicationContext()).
                            cancelAllFirmwareNotifications(extras);
                }
            } else if (intent.getAction().equals("com.motorola.modservice.ui.REPOST_INSTALL_FAILED")) {
                Message installFail = handler.obtainMessage(109);
                installFail.setData(extras);
                handler.sendMessage(installFail);
            } else if (intent.getAction().equals("com.motorola.modservice.ui.CHNANE_DOWNLOAD_PREFS")) {
                Message changeDownload = handler.obtainMessage(110);
                changeDownload.setData(extras);
                handler.sendMessage(changeDownload);
            }
            // Any intent with an action, even an unrecognised one, returns START_STICKY so the
            // system restarts the service, which then arrives with a null intent.
            return Service.START_STICKY;
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returns the row's update_uri for the mod in the extras, or null when there is no row or no
     * cursor.
     */
    private String getUpdateUri(Bundle extras) {
        String uri = null;
        ParcelUuid parcelUid = extras.getParcelable("uid");
        UUID uid;
        if (null == parcelUid) {
            uid = ZeroUuidHolder.ZERO_UUID;
        } else {
            uid = parcelUid.getUuid();
        }

        String[] projection = new String[]{"update_uri"};

        String selection = "vid=? and pid=? and uid=?";

        int pid = extras.getInt("pid");
        String[] selectionArgs = {String.valueOf(extras.getInt("vid")),
                String.valueOf(pid), uid.toString()};

        Cursor cursor = getApplicationContext().getContentResolver()
                .query(ModContract.CONTENT_URI_MOD, projection,
                        selection, selectionArgs, null);

        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("update_uri");
            uri = cursor.getString(idx);
        }
        if (cursor != null) {
            cursor.close();
        }
        return uri;
    }

    /**
     * Posts case 102 with the given extras. That case applies the attach and ignore rules before
     * showing anything.
     */
    private void postUpdateNotification(Bundle extras) {
        Logger2.debug(logTag, "Update Available, show notification");
        Message msg = handler.obtainMessage(102);
        msg.setData(extras);
        handler.sendMessage(msg);
    }

    /**
     * True only when the row's mandatory column is exactly 1. A missing row counts as not
     * mandatory.
     */
    private boolean isMandatoryUpdate(Bundle extras) {
        ParcelUuid parcel = extras.getParcelable("uid");
        UUID uid;
        if (null == parcel) {
            uid = ZeroUuidHolder.ZERO_UUID;
        } else {
            uid = parcel.getUuid();
        }
        int pid = extras.getInt("pid");
        int vid = extras.getInt("vid");

        String[] selectionArgs = {Integer.toString(vid), Integer.toString(pid), uid.toString()};

        String[] projection = new String[]{"mandatory"};

        String selection = "vid=? and pid=? and uid=?";

        int mandatory = 0;
        Cursor cursor = getApplicationContext().getContentResolver()
                .query(ModContract.CONTENT_URI_MOD,
                        projection, selection, selectionArgs, null);

        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("mandatory");
            mandatory = cursor.getInt(idx);
        }

        if (cursor != null) {
            cursor.close();
        }

        return (mandatory == 1);
    }

    /**
     * Pending messages are removed before the thread quits, so none run after teardown. The
     * handler is set to null after that.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug("TAG", "OnDestroy");
        // Unbinding does not call onServiceDisconnected, so connected and modManager keep their
        // values until the instance is gone.
        unbindService(modServiceConnection);
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Must use the same condition as the registration in onCreate.
        if (Logger2.warnEnabled) {
            getApplicationContext().unregisterReceiver(intervalReceiver);
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        if (batteryReceiverRegistered) {
            unregisterReceiver(batteryReceiver);
            batteryReceiverRegistered = false;
        }
    }

    /**
     * Returns the row's update_version, or null when there is no row. Case 102 uses it only when
     * the intent did not carry a version.
     */
    private String getUpdateVersion(Bundle extras) {
        String version = null;
        ParcelUuid parcelUid = extras.getParcelable("uid");
        UUID uid;
        if (null == parcelUid) {
            uid = ZeroUuidHolder.ZERO_UUID;
        } else {
            uid = parcelUid.getUuid();
        }

        String[] projection = new String[]{"update_version"};

        String selection = "vid=? and pid=? and uid=?";

        int pid = extras.getInt("pid");
        String[] selectionArgs = {String.valueOf(extras.getInt("vid")),
                String.valueOf(pid), uid.toString()};

        Cursor cursor = getApplicationContext().getContentResolver()
                .query(ModContract.CONTENT_URI_MOD, projection,
                        selection, selectionArgs, null);

        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("update_version");
            version = cursor.getString(idx);
        }

        if (cursor != null) {
            cursor.close();
        }
        return version;
    }

    /**
     * Returns the row's update_details, which case 102 stores as release_notes when the intent had
     * none.
     */
    private String getUpdateDetails(Bundle extras) {
        String details = null;
        ParcelUuid parcelUid = extras.getParcelable("uid");
        UUID uid;
        if (null == parcelUid) {
            uid = ZeroUuidHolder.ZERO_UUID;
        } else {
            uid = parcelUid.getUuid();
        }

        String[] projection = new String[]{"update_details"};

        String selection = "vid=? and pid=? and uid=?";

        int pid = extras.getInt("pid");
        String[] selectionArgs = {String.valueOf(extras.getInt("vid")),
                String.valueOf(pid), uid.toString()};

        Cursor cursor = getApplicationContext().getContentResolver()
                .query(ModContract.CONTENT_URI_MOD, projection,
                        selection, selectionArgs, null);

        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("update_details");
            details = cursor.getString(idx);
        }

        if (cursor != null) {
            cursor.close();
        }
        return details;

    }

    /**
     * Reads update_size as an int and widens it to long. It gives -1 when there is no row.
     */
    private long getUpdateSize(Bundle extras) {
        int size = -1;
        ParcelUuid parcelUid = extras.getParcelable("uid");
        UUID uid;
        if (null == parcelUid) {
            uid = ZeroUuidHolder.ZERO_UUID;
        } else {
            uid = parcelUid.getUuid();
        }

        String[] projection = new String[]{"update_size"};

        String selection = "vid=? and pid=? and uid=?";

        int pid = extras.getInt("pid");
        String[] selectionArgs = {String.valueOf(extras.getInt("vid")),
                String.valueOf(pid), uid.toString()};

        Cursor cursor = getApplicationContext().getContentResolver()
                .query(ModContract.CONTENT_URI_MOD, projection,
                        selection, selectionArgs, null);

        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("update_size");
            size = cursor.getInt(idx);
        }

        if (cursor != null) {
            cursor.close();
        }
        return size;
    }

    /**
     * A product name in the extras wins. Otherwise the row is queried by vid, pid and uid, or by
     * vid and pid alone when no uid parcel is present, and the first match is used.
     */
    private String getProductName(Bundle extras) {
        String productName = extras.getString("product");
        if (productName != null) {
            Logger2.debug(logTag, "returning product name from extras " + productName);
            return productName;
        }


        Cursor cursor = null;
        String[] projection = new String[]{"product"};
        ParcelUuid parcelUid = extras.getParcelable("uid");
        if (null != parcelUid) {
            UUID uid = parcelUid.getUuid();
            Logger2.debug(logTag, "querying product name with uid " + uid.toString());

            String selection = "vid=? and pid=? and uid=?";

            int pid = extras.getInt("pid");
            String[] selectionArgs = {String.valueOf(extras.getInt("vid")),
                    String.valueOf(pid), uid.toString()};
            cursor = getApplicationContext().getContentResolver()
                    .query(ModContract.CONTENT_URI_MOD, projection,
                            selection, selectionArgs, null);
        } else {
            // Without a uid, several rows can match vid and pid. Only the first row in the
            // provider's order is used.
            int pid = extras.getInt("pid");
            int vid = extras.getInt("vid");
            Logger2.debug(logTag, "querying product name with pid/vid " + pid + ":" + vid);
            String selection = "vid=? and pid=?";
            String[] selectionArgs = {Integer.toString(vid), Integer.toString(pid)};
            cursor = getApplicationContext().getContentResolver().query(ModContract.CONTENT_URI_MOD,
                    projection,
                    selection,
                    selectionArgs,
                    null);
        }

        if (null != cursor && 0 != cursor.getCount()) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex("product");
            productName = cursor.getString(idx);
        }

        if (cursor != null) {
            cursor.close();
        }
        return productName;
    }

    /**
     * Builds one message of type what for each row whose update_status equals status. Each message
     * carries the row's pid, vid, uid, product and firmware_uri. It returns null when no row
     * matches.
     */
    private List<Message> getPendingMessages(int status, int what) {
        String[] projection = new String[]{"pid", "vid",
                "uid", "product", "update_uri"};

        String selection = "update_status=?";
        String[] selectionArgs = new String[]{String.valueOf(status)};

        Cursor cursor = getApplicationContext().getContentResolver()
                .query(ModContract.CONTENT_URI_MOD, projection,
                        selection, selectionArgs, null);

        List<Message> messages = null;
        if (cursor.getCount() > 0) {
            messages = new ArrayList<>();
            // Moving to -1 makes the first moveToNext land on row 0, so every matching row is
            // visited.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int idx = cursor.getColumnIndex("pid");
                int pid = cursor.getInt(idx);
                idx = cursor.getColumnIndex("vid");
                int vid = cursor.getInt(idx);
                idx = cursor.getColumnIndex("uid");
                String uid = cursor.getString(idx);
                idx = cursor.getColumnIndex("product");
                String product = cursor.getString(idx);
                idx = cursor.getColumnIndex("update_uri");
                String uri = cursor.getString(idx);
                // Rows with pid 0, vid 0 or a null uid are skipped, because those values cannot
                // address a mod in the later calls.
                if ((pid != 0) && (vid != 0) && (uid != null)) {
                    Bundle data = new Bundle();
                    data.putInt("pid", pid);
                    data.putInt("vid", vid);
                    data.putString("product", product);
                    UUID puid = UUID.fromString(uid);
                    data.putParcelable("uid", new ParcelUuid(puid));
                    data.putString("firmware_uri", uri);
                    Message msg = handler.obtainMessage(what);
                    msg.setData(data);
                    messages.add(msg);
                    Logger2.debug(logTag, "mods pending on " + status + ", uid:" + uid);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return messages;
    }

    /**
     * Sends msg directly when the mod needs no further permissions. Otherwise it opens
     * ModPermissionActivity and re-creates the message from the bundle when the result broadcast
     * arrives.
     */
    private void dispatchWithPermissions(Message msg) {
        Bundle bundle = msg.getData();
        int vid = bundle.getInt("vid");
        int pid = bundle.getInt("pid");
        String[] perms = getMissingPermissions(vid, pid);
        if ((perms != null) && (perms.length > 0)) {
            Intent intent = new Intent();
            // The message type travels in the bundle as msgid, because only the bundle reaches
            // PermissionResultReceiver, not the Message.
            bundle.putInt("msgid", msg.what);
            intent.putExtra("bundle", bundle);
            intent.putExtra("raction", "com.motorola.modservice.OTA_PERM");
            intent.putExtra("perms", perms);
            intent.setClass(this, ModPermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A new receiver is registered per request. It accepts only broadcasts from senders
            // holding the MOD_INTERNAL permission, and it unregisters itself after one result.
            registerReceiver(new PermissionResultReceiver(),
                    new IntentFilter("com.motorola.modservice.OTA_PERM"),
                    "com.motorola.mod.permission.MOD_INTERNAL", null);
            startActivity(intent);
            // The receiver sends a new message once permissions are granted
            msg.recycle();
        } else {
            handler.sendMessage(msg);
        }
    }

    /**
     * Checks each name returned by IntroProducts.getExtraPackages for this vid and pid with
     * checkSelfPermission. It returns only the denied names, or null when none are required or all
     * are granted.
     */
    private String[] getMissingPermissions(int vid, int pid) {
        String[] required = IntroProducts.getExtraPackages(vid, pid);
        String[] missing = null;
        if ((required != null) && (required.length > 0)) {
            List<String> missings = new ArrayList<>();
            int result;
            for (String p : required) {
                result = checkSelfPermission(p);
                if (result == PackageManager.PERMISSION_DENIED) {
                    missings.add(p);
                }
            }
            if (missings.size() > 0) {
                missing = missings.toArray(new String[missings.size()]);
            }
        }

        return missing;
    }

    /**
     * Turns the permission activity's result broadcast back into a handler message with the saved
     * msgid and bundle.
     */
    private class PermissionResultReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra("bundle");
            Message msg = handler.obtainMessage(bundle.getInt("msgid"));
            msg.setData(bundle);
            int code = intent.getIntExtra("code", 1);
            // A missing code defaults to 1, so the deferred message is sent only when the result
            // code is exactly 0. Any other result drops it.
            if (code == 0) {
                handler.sendMessage(msg);
            }
            // The receiver unregisters after one broadcast whatever the result, so each
            // dispatchWithPermissions call gets exactly one reply.
            unregisterReceiver(this);
        }
    }

    /**
     * Waits for the battery to reach 20 percent, then retries every install left in update_status
     * 11 or 12 through the permission check.
     */
    private class BatteryLevelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                // The receiver unregisters before dispatching. Further battery broadcasts
                // therefore cannot re-send the same installs, and a new low-battery refusal can
                // register it again.
                if (level >= 20) {
                    Logger2.debug(logTag, "Battery Level is ok NOW");
                    unregisterReceiver(this);
                    batteryReceiverRegistered = false;
                    // Rows in status 11 and then status 12 each become a case 104 install message,
                    // built with the row's firmware_uri so no extra lookup is needed.
                    List<Message> retries =
                            FirmwareUpdateService.this.getPendingMessages(11, 104);
                    if (retries != null) {
                        for (Message msg : retries) {
                            dispatchWithPermissions(msg);
                        }
                    }
                    retries =
                            FirmwareUpdateService.this.getPendingMessages(12, 104);
                    if (retries != null) {
                        for (Message msg : retries) {
                            dispatchWithPermissions(msg);
                        }
                    }
                }
            }
        }
    }

}
