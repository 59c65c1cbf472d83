/*
 * Runs firmware checks, downloads and installs for mods and for the APBA part. It keeps one
 * ModFirmwareUpdateManager2 session for each product id, vendor id and unique id, plus a single
 * ApbaFirmwareUpdater. Public requests and OTA library callbacks are posted to a private
 * HandlerThread, and callbacks are routed to a session by parsing their device id. There a session
 * is taken from the in-memory list or rebuilt from its row in the mod content provider. An install
 * unpacks the upgrade package into per-device directories under the app's files dir and hands the
 * file URIs to ModFirmwareLoader; the loader's later event reports the result to the session and
 * clears those directories. A mod check can wait behind an APBA check: the mod's ids are parked in
 * the "ota_waiting" preferences and replayed when the APBA session completes.
 */
package com.motorola.modservice;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;
import com.motorola.mod.Utils;
import com.motorola.modservice.util.SystemPropertyReader;
import com.motorola.otalibrary.ClientCallback;
import com.motorola.otalibrary.env.OtaLibraryService;
import com.motorola.otalibrary.shared.CheckResponse;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DeviceId;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.shared.UpdateFailureInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implementing all three interfaces lets the same object be passed to bindService, to
 * otaRegistry.registerObserver and to otaService.init, so service binding, loader events and OTA
 * results all reach this one manager.
 */
public class ModFirmwareUpdateManager implements ServiceConnection, ModEventListener,
        ClientCallback {

    private static final String TAG = "ModFirmwareUpdateMgr";
    // Needed only for debugging when adb secure is false;
    private static final boolean DEBUG = ModManagerService.adbInsecure;

    /**
     * Plain value holder. createModInfo fills it from an attached ModDevice, findOrCreateSession
     * fills it from a provider row, and createApbaInfo fills it from the APBA control files. Only
     * createApbaInfo sets serial.
     */
    public static class ModInfo {
        public UUID uid;
        public int vendorId;
        public int productId;
        public String productName;
        public String vendorName;
        public String firmwareVersion;
        public String buildType;
        public String serial;
    }

    ModCheckinHelper checkinHelper;
    ModHotplugManager modProvider;
    ModFirmwareLoader otaRegistry;
    Context context;
    /**
     * Written only by modelSwitchReceiver. Callers should read it through getModelSuffix, which
     * returns an empty string unless DEBUG is on.
     */
    public String modelSuffix = "";
    IBinder binder;
    /**
     * Stays null until onServiceConnected runs, and becomes null again on disconnect. Each session
     * is handed the value current when it is created.
     */
    OtaLibraryService otaService;
    /**
     * Every posted Runnable runs one at a time on handlerThread, so session work is serialized;
     * getDownloadProgress and startInstall run on the caller's thread instead.
     */
    Handler handler;
    HandlerThread handlerThread;
    Looper looper;
    /**
     * Guarded by its own lock, because getDownloadProgress reads it from the caller's thread while
     * other work runs on the handler thread.
     */
    final ArrayList<ModFirmwareUpdateManager2> sessions = new ArrayList<>();
    // Session for APBA firmware updates
    ApbaFirmwareUpdater apbaSession;
    /**
     * Set by loadPackageInfo. They stay at 0 and null if the package lookup fails.
     */
    int appVersionCode;
    String appVersionName;
    String otaLibVersion;

    /**
     * True only when the property reads exactly "0". A missing property falls back to "1" and
     * counts as secure hardware.
     */
    private static final boolean unsecureHardware =
            SystemPropertyReader.get("ro.boot.secure_hardware", "1")
                    .equals("0");

    /**
     * Debug hook. A broadcast with switch_model true uses its switch_suffix extra, or "_TEST" when
     * that extra is absent. A broadcast with switch_model false or missing resets the suffix to an
     * empty string.
     */
    private BroadcastReceiver modelSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.motorola.mods.SwitchOtaModel")) {
                if (intent.getBooleanExtra("switch_model", false)) {
                    String model_suffix = intent.getStringExtra("switch_suffix");
                    if (model_suffix != null) {
                        modelSuffix = model_suffix;
                    } else {
                        modelSuffix = "_TEST";
                    }
                } else {
                    modelSuffix = "";
                }
            }
        }
    };

    /**
     * Set by firmwareRequestReceiver for a mod reported through the request broadcast.
     * installUpdate falls back to it when called with a null device, and onModAttach clears it.
     */
    private ModDevice device = null;

    /**
     * Debug-only receiver that treats the reported mod as sitting in its bootloader. It lowers the
     * stored firmware version so the mod looks out of date, then updates or creates its session on
     * the handler thread.
     */
    private BroadcastReceiver firmwareRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.motorola.mod.action.MOD_REQUEST_FIRMWARE")) {
                // Read on the receiver's thread into a final local so the posted Runnable can
                // capture it. The field itself is assigned only on the handler thread.
                final ModDevice device = intent.getParcelableExtra("mod");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ModFirmwareUpdateManager.this.device = device;
                        ModInfo info = createModInfo(device);
                        if (info != null) {
                            if (DEBUG)  Log.d(TAG, "setting the version of mod in bootloader to 0.1");
                            // Formatting 1 with "0x%08X" gives "0x00000001". That string is
                            // written to the provider row below and to the session, so later
                            // checks compare against it.
                            info.firmwareVersion =
                                    String.format("0x%08X", 1);
                            String vidArg = "" + info.vendorId;
                            String pidArg = "" + info.productId;
                            String uidArg = info.uid.toString();
                            String[] whereArgs = new String[] {vidArg, pidArg, uidArg};
                            ContentValues values = new ContentValues();
                            values.put("fw_version", info.firmwareVersion);
                            // Only the row that matches all three of vid, pid and uid is changed.
                            // If there is no such row, nothing is updated and findOrCreateSession
                            // below returns null.
                            ModFirmwareUpdateManager.this.context.getContentResolver().update(
                                    ModContract.CONTENT_URI_MOD,
                                    values, "vid=? and pid=? and uid=?", whereArgs);
                            ModFirmwareUpdateManager2 session =
                                    findOrCreateSession(info.productId, info.vendorId, info.uid);
                            if (session != null) {
                                // Retry phase 3 makes the session report status 10 before it takes
                                // the new ModInfo.
                                if (session.getRetryPhase() == 3) {
                                    session.reportStatus(10);
                                }
                                // Replacing modInfo hands the session the lowered "0x00000001"
                                // version.
                                session.modInfo = info;
                            }
                        } else {
                            Log.d(TAG, "Cannot get ModInfo " +
                                    "in bootloader mode ");
                        }
                    }
                });
            }
        }
    };

    /**
     * The order matters. The loader observer is registered first and the handler thread is started
     * before bindOtaService, so the handler exists by the time OTA callbacks start posting to it.
     * The receivers are registered last.
     */
    public ModFirmwareUpdateManager(Context context, IBinder binder, ModFirmwareLoader otaRegistry,
                             ModHotplugManager modProvider) {
        this.context = context;
        this.binder = binder;
        this.otaRegistry = otaRegistry;
        // Registers this manager for loader events, which arrive through onModEvent and
        // onModUrisChanged.
        this.otaRegistry.registerObserver(this, true);
        this.modProvider = modProvider;
        checkinHelper = new ModCheckinHelper(context);
        loadPackageInfo();
        startThread();
        bindOtaService();

        // The model switch receiver needs unsecure hardware here and DEBUG inside
        // registerModelReceiver, so both must hold.
        if (unsecureHardware) {
            registerModelReceiver();
        }
        registerFirmwareReceiver();
    }

    /**
     * Registers only when DEBUG is on. Combined with the constructor's check, registration happens
     * only when unsecureHardware and DEBUG are both true.
     */
    private void registerModelReceiver() {
        if (DEBUG) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.motorola.mods.SwitchOtaModel");
            context.registerReceiver(modelSwitchReceiver, intentFilter);
        }
    }

    /**
     * Registered only when DEBUG is on. destroy unregisters it under the same condition.
     */
    private void registerFirmwareReceiver() {
        if (DEBUG) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.motorola.mod.action.MOD_REQUEST_FIRMWARE");
            context.registerReceiver(firmwareRequestReceiver, intentFilter);
        }
    }

    public String getModelSuffix() {
        if (DEBUG) {
            return modelSuffix;
        } else {
            return "";
        }
    }

    /**
     * Its conditions mirror those used at registration. Unregistering a receiver that was never
     * registered throws IllegalArgumentException, so the two sets of conditions must change
     * together.
     */
    public void destroy() {
        // Receivers are only registered in debug mode
        if (unsecureHardware && DEBUG) {
            context.unregisterReceiver(modelSwitchReceiver);
        }
        if (DEBUG) {
            context.unregisterReceiver(firmwareRequestReceiver);
        }
        context.unbindService(this);
        // quitSafely lets messages that are already due finish, then stops the looper. Because
        // handler is then null, none of the posting methods may be called after destroy.
        handlerThread.quitSafely();
        handler = null;
        looper = null;
        handlerThread = null;
   }

    /**
     * Must run before any method that posts to handler. The constructor calls it before binding
     * the OTA service.
     */
    void startThread() {
        handlerThread = new HandlerThread("ModFwkUpdateThread");
        handlerThread.start();
        looper = handlerThread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * The lookup and startDownload run on the handler thread. Nothing happens beyond a log line
     * when no session exists, which is the case when uuid is null or the provider has no row for
     * the ids.
     */
    public void downloadFirmware(final int pid, final int vid, final UUID uuid, final boolean restart) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ModFirmwareUpdateManager2 session = findOrCreateSession(pid, vid, uuid);
                if (session != null) {
                    session.startDownload(restart);
                } else {
                    Log.e(TAG, "downloadFirmware session null");
                }
            }
        });
    }

    /**
     * The wifiOnly flag reaches the session on the handler thread. The session is found or rebuilt
     * first, exactly as in downloadFirmware.
     */
    void changeDownloadPreference(final int pid, final int vid, final UUID uuid,
                               final boolean wifiOnly) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ModFirmwareUpdateManager2 session = findOrCreateSession(pid, vid, uuid);
                if (session != null) {
                    session.changeDownloadPref(wifiOnly);
                } else {
                    Log.e(TAG, "downloadFirmware session null");
                }
            }
        });
    }

    /**
     * Unlike the posting methods, the install runs at once on the caller's thread and returns
     * installUpdate's status code.
     */
    public int startInstall(ModDevice device, Uri uri, boolean manual) {
        return installUpdate(device, uri, manual);
    }

    /**
     * requestCancel runs on the handler thread. When there is no session, nothing is cancelled.
     */
    public void cancelFirmwareUpdate(final int pid, final int vid, final UUID uuid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ModFirmwareUpdateManager2 session = findOrCreateSession(pid, vid, uuid);
                if (session != null) {
                    session.requestCancel();
                } else {
                    Log.e(TAG, "downloadFirmware session null");
                }
            }
        });
    }

    /**
     * A forced check always goes straight to the mod session. An unforced check is deferred behind
     * an APBA check when shouldCheckApba reports one is due.
     */
    public void checkModFirmwareUpdates(final int pid, final int vid, final UUID uuid,
                                        final boolean forceCheck) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldCheckApba() && !forceCheck) {
                    scheduleModCheckAfterApba(pid, vid, uuid, forceCheck);
                } else {
                    //APBA disabled or not needed this time so go ahead and check mod
                    if (DEBUG) Log.d(TAG, "No APBA, so checking got mod update");
                    ModFirmwareUpdateManager2 session = findOrCreateSession(pid, vid, uuid);
                    if (session != null) {
                        session.checkForUpdates(forceCheck);
                    } else {
                        Log.e(TAG, "checkForModFirmwareUpdates session null");
                    }
                }
            }
        });
    }

    /**
     * Only called once shouldCheckApba has returned true or lazily built apbaSession, so
     * apbaSession is non-null here. The parked ids are read back in onSessionComplete when the
     * APBA session finishes.
     */
    private void scheduleModCheckAfterApba(int pid, int vid, UUID uuid, boolean forceCheck) {
        //If it is possible that APBA has a pending update, we should update APBA first
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("ota_waiting", Context.MODE_PRIVATE);
        if (DEBUG)  Log.d(TAG, "Checking APBA update first");
        //drop any mod check saved earlier
        sharedPreferences.edit().clear().commit();
        // Cancels every session whose provider row has a nonzero update_status, so no mod update
        // runs alongside the APBA update.
        cancelConflictingSessions();
        if (apbaSession.isBusy()) {
            if (DEBUG) Log.d(TAG, "Cancelling APBA update");
            apbaSession.cancelByUser();
        }
        //save the pid, vid and uid so the mod gets checked after APBA completes
        if (uuid != null) {
            sharedPreferences.edit()
                    .putInt("vid", vid)
                    .putInt("pid", pid)
                    .putString("uid", uuid.toString())
                    .putBoolean("trigger", forceCheck).commit();
        }
        // Resets the APBA UI state to 0 and runs an unforced APBA check.
        apbaSession.setUiState(0);
        apbaSession.checkForUpdates(false);
    }

    /**
     * Also creates apbaSession lazily as a side effect. The result is true only when an APBA
     * session can be built and either no check has been recorded in "last_check" or a full day has
     * passed since the last one.
     */
    private boolean shouldCheckApba() {
        boolean isApba = false;
        if (apbaSession == null) {
            apbaSession = getApbaSession();
        }
        SharedPreferences prefs = context.getSharedPreferences("apba", Context.MODE_PRIVATE);
        if (prefs != null) {
            long lastCheck = prefs.getLong("last_check", 0);
            // Holds the elapsed milliseconds since the last APBA check, not a day count.
            long daysSinceLast = System.currentTimeMillis() - lastCheck;
            if (apbaSession != null &&
                    (lastCheck == 0 || daysSinceLast >= (24 * 60 * 60 * 1000))) {
                isApba = true;
            }
        }
        return isApba;
    }

    /**
     * Runs on the caller's thread and can build a session from the provider, which is why the
     * session list is locked. Returns -1 when no session can be found.
     */
    public int getDownloadProgress(int pid, int vid, UUID uuid) {
        int returnVal = -1;
        ModFirmwareUpdateManager2 session = findOrCreateSession(pid, vid, uuid);
        if (session != null) {
            returnVal = session.getDownloadProgress();
        }
        return returnVal;
    }

    /**
     * modDetached runs on the handler thread. The session stays in the list until
     * onSessionComplete removes it.
     */
    public void onModDetach(final int pid, final int vid, final UUID uuid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ModFirmwareUpdateManager2 session = findOrCreateSession(pid, vid, uuid);
                if (session != null) {
                    session.modDetached();
                } else {
                    Log.e(TAG, "onDetach session null");
                }
            }
        });
    }

    /**
     * All of the work runs on the handler thread. A fresh attach ends any bootloader fallback,
     * refreshes the session's ModInfo, clears the per-device firmware and backup directories, and
     * may start an APBA check for an uncertified mod.
     */
    public void onModAttach(final ModDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A real attach replaces the bootloader record, so installUpdate no longer falls
                // back to it.
                ModFirmwareUpdateManager.this.device = null;
                ModInfo info = createModInfo(device);
                if (info != null) {
                    ModFirmwareUpdateManager2 session =
                            findOrCreateSession(info.productId, info.vendorId, info.uid);
                    if (session != null) {
                        // Status 11 is reported only when the session says it cancelled a
                        // conflicting session.
                        if (session.cancelConflictingSessions()) {
                            session.reportStatus(11);
                        }
                        session.modInfo = info;
                        // modInfo is assigned first, so modAttached sees the version read from the
                        // flasher.
                        session.modAttached();
                    } else {
                        Log.e(TAG, "onModAttach session null");
                    }

                    // Extracted files and recovery backups left by an earlier install are removed
                    // on every successful attach.
                    deleteFirmwareDir(info.productId, info.vendorId, info.uid);
                    if (DEBUG) {
                        Log.d(TAG, "mod attached deleting  backup firmwareInfo:" +
                                info.firmwareVersion);
                    }
                    deleteBackupDir(info.productId, info.vendorId, info.uid);
                    UUID uid = device.getUniqueId();
                    if (uid != null &&
                            !isCertified(device.getProductId(), device.getVendorId(), uid)) {
                        // An APBA check starts only when one is due and the provider has no row
                        // with a pending update_status.
                        if (shouldCheckApba() && !hasPendingUpdates()) {
                            // The zero ids and null uuid park nothing, so the APBA check runs
                            // alone.
                            scheduleModCheckAfterApba(0, 0, null, false);
                        }
                    }
                } else {
                    Log.e(TAG, "onModAttach Cannot get ModInfo");
                }
            }
        });
    }

    /**
     * Returns null for a null device. The firmware version comes from the flasher, with an empty
     * string when it has none, and buildType is always "debug".
     */
    ModInfo createModInfo(ModDevice device) {
        ModInfo info = null;
        if (device != null) {
            info = new ModInfo();
            info.uid = device.getUniqueId();
            info.productId = device.getProductId();
            info.vendorId = device.getVendorId();
            info.productName = device.getProductString();
            info.vendorName = device.getVendorString();
            info.buildType = "debug";
            info.firmwareVersion =
                    modProvider.getFlasher().getFirmwareName(info.vendorId, info.productId);
            if (info.firmwareVersion == null) {
                Log.e(TAG, " FirmwareVersion NULL from FirmwareLoader ");
                info.firmwareVersion = "";
            }
        } else {
            Log.e(TAG, "checkFirmwareUpdates device NULL for " + device);
        }
        return info;
    }

    /**
     * Matches vendor and product id only, ignoring the unique id. It returns false when the
     * provider returns a null device list.
     */
    public boolean isModAttached(int vid, int pid) {
        boolean isAttached = false;
        List<ModDevice> modList = modProvider.getDevices();
        if (modList != null) {
            for (ModDevice mod : modList) {
                if (mod.getVendorId() == vid && mod.getProductId() == pid) {
                    isAttached = true;
                }
            }
        }
        return isAttached;
    }

    /**
     * The new session receives whatever otaService holds at this moment. addSession replaces any
     * session already stored under the same ids.
     */
    private ModFirmwareUpdateManager2 createSession(ModInfo info) {
        ModFirmwareUpdateManager2 session =
                new ModFirmwareUpdateManager2(context, this, otaRegistry,
                        otaService, info);
        addSession(session);
        return session;
    }

    /**
     * Tries to parse deviceId into a mod session first, which may create one from the provider.
     * Otherwise it compares the id's string value with the APBA session's device id. It returns
     * null for a null deviceId or when neither matches.
     */
    private ModUpdateSession getUpdateSession(DeviceId deviceId) {
        ModUpdateSession session = null;
        if (deviceId != null) {
            ModUpdateSession modSession = findSessionByDeviceId(deviceId);
            if (modSession != null) {
               return modSession;
            } else {
                if (apbaSession == null) {
                    apbaSession = getApbaSession();
                }
                if (apbaSession != null && apbaSession.getDeviceId() != null &&
                        deviceId.getValue().equals(apbaSession.getDeviceId().getValue())) {
                    return apbaSession;
                }
            }
        }
        Log.e(TAG, "findModFirmwareUpdateSession couldn't find any session for " + deviceId);
        return session;
    }

    /**
     * When the APBA session completes, a parked mod check is replayed. Any other completed session
     * is dropped from the list.
     */
    public void onSessionComplete(ModUpdateSession session) {
        if (DEBUG) Log.d(TAG, " session complete for " + session.getContextKey());
        if (session == apbaSession) {
            if (DEBUG) Log.d(TAG, "APBA session closing");
            SharedPreferences prefs = context.getSharedPreferences("ota_waiting",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                int pid = prefs.getInt("pid", 0);
                int vid = prefs.getInt("vid", 0);
                String uid = prefs.getString("uid", null);
                boolean trigger = prefs.getBoolean("trigger", false);
                // All three values must be present. The zeros and null written by
                // scheduleModCheckAfterApba for an unknown mod fall into the error branch.
                if (uid != null && pid != 0 && vid != 0) {
                    ModFirmwareUpdateManager2 updateSession = findOrCreateSession(pid, vid,
                            UUID.fromString(uid));
                    if (updateSession != null) {
                        if (DEBUG) Log.d(TAG, "After APBA starting the mod check");
                        // Prefs are cleared before the check starts, so the same mod is not
                        // checked again on the next APBA completion.
                        prefs.edit().clear().commit();
                        updateSession.checkForUpdates(trigger);
                    } else {
                        Log.e(TAG, "Cannot check for Mod OTA after APBA session null");
                    }
                } else {
                    Log.e(TAG, "APBA update complete, but cannot find mod to check");
                }
            } else {
                Log.e(TAG, "APBA update complete, but shared prefs null");
            }
        } else {
            // Any session other than apbaSession is cast and removed. A later request for the same
            // ids rebuilds it from the provider row.
            removeSession((ModFirmwareUpdateManager2)session);
        }
    }

    /**
     * Removes by ids, not by identity, so whichever instance is stored for those ids is removed.
     */
    private void removeSession(ModFirmwareUpdateManager2 session) {
        ModFirmwareUpdateManager2 sess = findSession(session.getPid(), session.getVid(), session.getModUuid());
        synchronized (sessions) {
            if (sess != null) {
                sessions.remove(sess);
            }
        }
    }

    /**
     * Keeps at most one session per pid, vid and uid by removing the old match before adding.
     */
    private void addSession(ModFirmwareUpdateManager2 session) {
        ModFirmwareUpdateManager2 sess = findSession(session.getPid(), session.getVid(), session.getModUuid());
        synchronized (sessions) {
            if (sess != null) {
                sessions.remove(sess);
            }
            sessions.add(session);
        }
    }

    /**
     * Linear scan under the list's lock. A null uid never matches, because equals(null) is false.
     */
    private ModFirmwareUpdateManager2 findSession(int pid, int vid, UUID uid) {
        synchronized (sessions) {
            for (ModFirmwareUpdateManager2 session : sessions) {
                if (session.getPid() == pid && session.getVid() == vid && session.getModUuid().equals(uid)) {
                    return session;
                }
            }
        }
        return null;
    }

    /**
     * Example: "12-34-<uuid>" splits at the first two hyphens into pid "12" and vid "34", and the
     * rest becomes the uid. If any part is missing, the result is null.
     */
    private ModFirmwareUpdateManager2 findSessionByDeviceId(DeviceId id) {
        ModFirmwareUpdateManager2 session = null;

        String deviceId = id.getValue();
        /* Format pid-vid-uid */
        int pidStart = 0, pidEnd = -1;
        int vidStart = -1, vidEnd = -1;
        int uidStart = -1;

        if (deviceId != null) {
            // With no hyphen, pidEnd stays -1, every part stays null and the lookup fails.
            pidEnd = deviceId.indexOf('-');
        }

        String pidStr = null;
        String vidStr = null;
        String uidStr = null;

        if (pidStart != -1 && pidEnd != -1) {
            pidStr = deviceId.substring(pidStart, pidEnd);
            vidStart = pidEnd + 1;
            vidEnd = deviceId.indexOf('-', vidStart);
        }

        if (vidStart != -1 && vidEnd != -1) {
            vidStr = deviceId.substring(vidStart, vidEnd);
            uidStart = vidEnd + 1;
        }

        // Taking the whole remainder keeps the UUID's own hyphens, which is why only the first two
        // hyphens are searched for.
        if (uidStart != -1) {
            uidStr = deviceId.substring(uidStart);
        }

        if (pidStr != null && vidStr != null && uidStr != null) {
            Long pid = Long.valueOf(pidStr);
            Long vid = Long.valueOf(vidStr);
            UUID uid = UUID.fromString(uidStr);
            if (pid != null && vid != null && uid != null) {
                // Goes through findOrCreateSession, so an OTA callback for a mod that has a
                // provider row but no live session gets a rebuilt session.
                session = findOrCreateSession(pid.intValue(), vid.intValue(), uid);
            }
        }
        if (session == null) {
            if (DEBUG)
                Log.d(TAG, "findSession for deviceId " + id.getValue() + " failed");
        }
        return session;
    }

    /**
     * Returns the stored session, or rebuilds one from the first matching provider row and
     * restores its saved update state. It returns null when uid is null or no row matches.
     */
    protected ModFirmwareUpdateManager2 findOrCreateSession(int pid, int vid, UUID uid) {
        ModFirmwareUpdateManager2 existingSession = findSession(pid, vid, uid);
        if (existingSession == null) {
            // The cursor is read by position, so the getInt and getString indices below follow
            // this order. Adding or reordering a column means updating every index.
            String[] projection =
                    new String[]{
                            "vid", "pid",
                            "product", "vendor",
                            "fw_version",
                            "update_status",
                            "update_version",
                            "update_details",
                            "update_uri",
                            "update_size",
                            "update_batt",
                            "update_managed_ota",
                            "uid",
                            "mandatory"
                    };
            Cursor cursor = null;
            if (uid != null) {
                String vidArg = "" + vid;
                String pidArg = "" + pid;
                String[] selectionArgs = new String[]{vidArg, pidArg, uid.toString()};
                cursor = context.getContentResolver()
                        .query(ModContract.CONTENT_URI_MOD, projection,
                                "vid=? and pid=? and uid=?", selectionArgs, null);
                // Only the first matching row is used.
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    if (DEBUG) {
                        Log.d(TAG, "findSession count: " + cursor.getCount() +
                                " vid: " + cursor.getInt(0) +
                                " pid: " + cursor.getInt(1) +
                                " product:" + cursor.getString(2) +
                                " vendor:" + cursor.getString(3) +
                                " firmware: " + cursor.getString(4) +
                                " updateStatus: " + cursor.getInt(5) +
                                " updateVersion: " + cursor.getString(6) +
                                " updateDetails: " + cursor.getString(7) +
                                " updateUri: " + cursor.getString(8) +
                                " updateSize: " + cursor.getString(9) +
                                " updateBatt: " + cursor.getString(10) +
                                " managedOta: " + cursor.getString(11) +
                                "UID: " + cursor.getString(12) +
                                " mandatory: " + cursor.getString(13));
                    }
                    ModInfo info = new ModInfo();
                    info.uid = uid;
                    info.vendorId = cursor.getInt(0);
                    info.productId = cursor.getInt(1);
                    info.productName = cursor.getString(2);
                    info.vendorName = cursor.getString(3);
                    info.buildType = "debug";
                    info.firmwareVersion = cursor.getString(4);
                    // A null stored version becomes "0x00000001", the same value the bootloader
                    // receiver writes.
                    if (info.firmwareVersion == null) {
                        info.firmwareVersion =
                                String.format("0x%08X", 1);
                        if (DEBUG) {
                            Log.d(TAG, " FirmwareVersion NULL from DB set to " +
                                    info.firmwareVersion);
                        }
                    }
                    int status = cursor.getInt(5);
                    String version = cursor.getString(6);
                    String details = cursor.getString(7);
                    String uri = cursor.getString(8);
                    long size = cursor.getLong(9);
                    int batteryReq = cursor.getInt(10);
                    int managedReq = cursor.getInt(11);
                    boolean mandatory =
                            cursor.getInt(13) == 1;

                    // The session is added to the list before restoreState, so it can be found
                    // while its persisted status, version, URI, size and flags are applied.
                    existingSession = createSession(info);
                    existingSession.restoreState(status, version, details, uri, size,
                            batteryReq, managedReq, mandatory);
                } else {
                    Log.e(TAG, "cannot find mod in db while looking for update " + uid);
                }
                // The cursor is closed on both the found and not-found paths.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return existingSession;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast requires the service to return its LocalBinder, which holds when it runs in
        // this process.
        OtaLibraryService.LocalBinder localBinder = (OtaLibraryService.LocalBinder)iBinder;
        otaService = localBinder.getService();
        // Passes this manager, which implements ClientCallback, to the OTA library service.
        otaService.init(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        otaService = null;
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. No bind is attempted once
     * otaService is set.
     */
    private void bindOtaService() {
        if (otaService == null) {
            context.bindService(new Intent(
                            context, OtaLibraryService.class),
                            this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Posted so that session results are handled on the handler thread. The session is picked by
     * getUpdateSession, and a null result is only logged.
     */
    @Override
    public void checkContentResponse(final DeviceId deviceId, final CheckResponse checkResponse) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Log.d(TAG, "checkContentResponse deviceId " + deviceId + " status " +
                            checkResponse.getContentStatus() + " error " +
                            checkResponse.getCheckErrorCode());
                }
                ModUpdateSession session = getUpdateSession(deviceId);
                if (session != null) {
                    session.onCheckResults(checkResponse);
                } else {
                    Log.e(TAG, "checkContentResponse session null");
                }
            }
        });
    }

    /**
     * The same routing as checkContentResponse, for download progress and completion.
     */
    @Override
    public void downloadContentResponse(final DeviceId deviceId, final DownloadInfo downloadInfo,
                                        final ContentInfo contentInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Log.d(TAG, "downloadContentResponse deviceId " + deviceId + " status " +
                            downloadInfo.getDownloadStatus() + " error " +
                            downloadInfo.getErrorCode() + " location " +
                            downloadInfo.getDownloadLocation() + " Bytes: " +
                            downloadInfo.getBytesReceived() + "/" + downloadInfo.getTotalBytes());
                }
                ModUpdateSession session = getUpdateSession(deviceId);
                if (session != null) {
                    session.onDownloadStatus(downloadInfo, contentInfo);
                } else {
                    Log.e(TAG, "downloadContentResponse session null");
                }
            }
        });
    }

    /**
     * The same routing, for update failures.
     */
    @Override
    public void contentUpdateFailed(final DeviceId deviceId, final UpdateFailureInfo updateFailureInfo,
                                    final ContentInfo contentInfo){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Log.d(TAG, "contentUpdateFailed ");
                }
                ModUpdateSession session = getUpdateSession(deviceId);
                if (session != null) {
                    session.onUpdateFailed(updateFailureInfo, contentInfo);
                } else {
                    Log.e(TAG, "contentUpdateFailed session null");
                }
            }
        });
    }

    /**
     * The same routing, for content info changes.
     */
    @Override
    public void contentInfoUpdated(final DeviceId deviceId,
                                   final ContentInfo contentInfo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Log.d(TAG, "contentInfoUpdated");
                }
                ModUpdateSession session = getUpdateSession(deviceId);
                if (session != null) {
                    session.onContentInfo(contentInfo);
                } else {
                    Log.e(TAG, "contentInfoUpdated session null");
                }
            }
        });
    }

    public String getVersionName() {
        return appVersionName;
    }

    public String getOtaLibVersion() {
        return otaLibVersion;
    }

    /**
     * If the app has no metadata, otaLibVersion becomes "1.0". If the metadata lacks
     * "otalib.version", it is null. If the package lookup fails, all three fields keep their
     * defaults.
     */
    private void loadPackageInfo() {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo != null) {
                appVersionName = packageInfo.versionName;
                appVersionCode = packageInfo.versionCode;
                ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (app == null || app.metaData == null) {
                    otaLibVersion = "1.0";
                } else {
                    otaLibVersion = app.metaData.getString("otalib.version");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldn't get the version of Connect. Defaulting to 0.0", e);
        }
    }

    /**
     * Registering a null receiver returns the last sticky battery broadcast without registering
     * anything. A level of 20 or more passes; 19 fails, and a missing extra gives -1, which also
     * fails.
     */
    private boolean isBatteryOk() {
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(android.content.Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int battLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        if (battLevel >= 20) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when loading succeeded and the session was told to install or recover. Otherwise
     * it returns a failure status: 1 or 3 for low battery, 2 for other failures, and 2 as well
     * when there is no device at all.
     */
    int installUpdate(ModDevice moddevice, Uri uri, boolean manual) {
        // Returned unchanged only when neither the argument nor the bootloader field supplies a
        // device.
        int result = 2;
        // Starting at EINVAL means that any path which skips loadFirmwareFiles or throws is
        // treated as a failed install.
        int installResult = OsConstants.EINVAL;
        // uriChecked is true for a manual install or a backup install (no uri). It selects status
        // 3 rather than 1 on low battery, and startRecovery rather than startInstall
        // on success.
        boolean uriChecked = manual;
        ModDevice device = moddevice;
        // Used for a mod reported by firmwareRequestReceiver, which has no attached ModDevice to
        // pass in.
        if (device == null && this.device != null) {
            if (DEBUG) Log.d(TAG,"startInstall for mod in bootloader");
            device = this.device;
        }
        if (device != null) {
            List<Uri> uris = null;
            if (uri == null) {
                // With no package URI, files left on disk are used: backup/<dir>/recovery when
                // manual is true, firmware/<dir> otherwise.
                uris = getBackupUris(device, manual);
                uriChecked = true;
            } else {
                // manual is passed as the backup flag, so a manual install extracts only the
                // recovery entries.
                uris = getUrisFromUpgradePackage(device, uri, "firmware", manual);
            }
            int status = 0;
            if (uris != null && uris.size() > 0) {
                if (device != null) {
                    try {
                        Bundle bundle = new Bundle();
                        if (isBatteryOk()) {
                            // Only a return value of 0 counts as success.
                            installResult = otaRegistry.loadFirmwareFiles(context, binder, device, uris, bundle, true);
                        } else {
                            Log.e(TAG, "startInstall failed because battery is too low");
                            // On low battery, status 3 is used when uriChecked is set and 1
                            // otherwise; both skip loading.
                            if (uriChecked) {
                                status = 3;
                            } else {
                                status = 1;
                            }
                        }
                    } catch (ErrnoException errnoException) {
                        Log.e(TAG, "startInstall ErrnoException " + errnoException);
                        errnoException.printStackTrace();
                    } catch (InterruptedIOException interruptedIOException) {
                        Log.e(TAG, "startInstall InterruptedIOException " + interruptedIOException);
                        interruptedIOException.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "startInstall err device null");
                }
            } else {
                if (uris != null) {
                    Log.e(TAG, "startInstall err num URI size mismatch " + uris.size());
                } else {
                    Log.e(TAG, "startInstall err uris null");
                }
            }

            // Example: low battery on a manual install gives status 3, so flashStatus is 3 and the
            // session gets installFailed(3). A successful load leaves flashStatus at 0.
            int flashStatus = 0;
            if (installResult != 0) {
                if (status == 0) {
                    flashStatus = 2;
                } else {
                    flashStatus = status;
                }
            }
            ModFirmwareUpdateManager2 session = findOrCreateSession(device.getProductId(),
                    device.getVendorId(), device.getUniqueId());
            if (session != null) {
                if (flashStatus != 0) {
                    session.installFailed(flashStatus);
                } else {
                    // A null URI always sets uriChecked, so startInstall is only ever reached with
                    // the caller's non-null URI.
                    if (uriChecked) {
                        session.startRecovery();
                    } else {
                        session.startInstall(uri);
                    }
                }
            }
            if (DEBUG) Log.d(TAG, "startInstall returning: " + flashStatus);
            result = flashStatus;
        }
        return result;
    }

    private String getDeviceDirName(ModDevice device) {
        return buildDirName(device.getProductId(), device.getVendorId(), device.getUniqueId());
    }

    /**
     * Example: pid 5 and vid 2 give "5_2_" followed by the UUID's string form; a null UUID gives
     * "5_2_null".
     */
    private String buildDirName(int pid, int vid, UUID uuid) {
        return pid + "_" + vid +"_" + uuid;
    }

    /**
     * The backup flag picks backup/<dir>/recovery or firmware/<dir>. It returns null when a
     * directory is missing or empty, and only lists regular files, so a directory holding only
     * subdirectories yields an empty list.
     */
    private List<Uri> getBackupUris(ModDevice device, boolean backup) {
        File dir = null;
        if (backup) {
            dir = new File(context.getFilesDir(), "backup");
        } else {
            dir = new File(context.getFilesDir(), "firmware");
        }
        if (dir.exists()) {
            String name = getDeviceDirName(device);
            File deviceDir= null;
            if (backup) {
                if (DEBUG) Log.d(TAG, "getting backup URIs from " + name + "/recovery");
                deviceDir = new File(dir, name + "/recovery");
            } else {
                if (DEBUG) Log.d(TAG, "getting backup URIs from " + name);
                deviceDir = new File(dir, name);
            }
            if (deviceDir != null && deviceDir.exists() && deviceDir.isDirectory()) {
                File[] files = deviceDir.listFiles();
                if (files != null && files.length > 0) {
                    List<Uri> uris = new ArrayList<Uri>();
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            uris.add(Uri.fromFile(file));
                            if (DEBUG) Log.d(TAG, "Adding Uri:" + Uri.fromFile(file));
                        }
                    }
                    return uris;
                } else {
                    Log.e(TAG, "Backup dir:" + deviceDir.getAbsolutePath() + " is empty");
                }
            } else {
                // deviceDir is never null here, because both branches above assign it.
                Log.e(TAG, "Backup dir:" + deviceDir.getAbsolutePath() +
                        " doesn't exist or is not a dir");
            }
        } else {
            Log.e(TAG, "No backup dir backup actual path:" + dir.getAbsolutePath());
        }

        return null;
    }

    /**
     * Extracts the zip at uri into files/<dirName>/<device dir> and returns URIs for the files
     * written there. In normal mode, entries whose names start with "recovery" go to
     * backup/<device dir> instead. In backup mode only those recovery entries are kept, and they
     * are written to the install dir.
     */
    private List<Uri> getUrisFromUpgradePackage(ModDevice device, Uri uri, String dirName, boolean backup) {
        FileInputStream input = null;
        ZipInputStream zipInput = null;
        FileOutputStream output = null;
        //Extract the firmware files to mod device specific directory
        File dir = new File(context.getFilesDir(), dirName);
        if (dir != null && uri != null) {
            if (!dir.exists()) {
                //create the firmware dir
                dir.mkdirs();
            }
            File installDevice = new File(dir, getDeviceDirName(device));
            if (!installDevice.exists()) {
                if (DEBUG) Log.d(TAG, "creating install dir for this device");
                installDevice.mkdirs();
            } else {
                if (DEBUG) {
                    Log.d(TAG, "install Device dir " + installDevice.getAbsolutePath() +
                            " exists, so emptying it ");
                }
                //remove all existing files in the mod device dir
                deleteFiles(installDevice.getPath(), true);
            }
            File backupDevice = null;
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Records whether any entry was read, so a failure part-way through extraction can be
            // told apart from a file that could not be read as a zip at all.
            boolean entryStarted = false;
            try {
                input = new FileInputStream(uri.getPath());
                zipInput = new ZipInputStream(new BufferedInputStream(input));
                byte[] buffer = new byte[1024];
                ZipEntry zipEntry = null;
                while ((zipEntry = zipInput.getNextEntry()) != null) {
                    entryStarted = true;
                    String name = zipEntry.getName();
                    // When installing from backup only the recovery entries are used
                    if (backup && !name.startsWith("recovery")) {
                        continue;
                    }
                    File use = null;
                    // The backup directory is prepared once per call, on the first recovery entry,
                    // and emptied at that point so old recovery files do not mix with new ones.
                    if (!backup && name.startsWith("recovery")) {
                        if (backupDevice == null) {
                            backupDevice = new File(context.getFilesDir(), "backup");
                            if (!backupDevice.exists()) {
                                backupDevice.mkdirs();
                            }
                            backupDevice = new File(backupDevice, getDeviceDirName(device));
                            if (!backupDevice.exists()) {
                                if (DEBUG) {
                                    Log.d(TAG, "creating backup");
                                }
                                backupDevice.mkdirs();
                            } else {
                                if (DEBUG) {
                                    Log.d(TAG, "backupdir " + backupDevice.getAbsolutePath() +
                                            " exists, so emptying it ");
                                }
                                //remove all existing files in the mod device dir
                                deleteFiles(backupDevice.getPath() + "/recovery", true);
                                deleteFiles(backupDevice.getPath(), true);
                            }
                        }
                        use = backupDevice;
                    } else {
                        use = installDevice;
                    }
                    if (zipEntry.isDirectory()) {
                        File entry = new File(use, name);
                        // The entry's canonical path must lie under the target directory.
                        // Otherwise extraction stops and null is returned, leaving any files
                        // already written in place.
                        if (entry != null && entry.getCanonicalPath().startsWith(use.getCanonicalPath())) {
                            entry.mkdirs();
                        } else {
                            Log.e(TAG, "OTA Dir outside the install dir canonical file " + entry.getCanonicalPath());
                            return null;
                        }
                    } else {
                        File fileEntry = new File(use, name);
                        if (fileEntry != null && fileEntry.getCanonicalPath().startsWith(use.getCanonicalPath())) {
                            output = new FileOutputStream(fileEntry);
                            int readBytes = 0;
                            // Copies the entry in 1024-byte chunks until read reports no more
                            // data.
                            while ((readBytes = zipInput.read(buffer)) > 0) {
                                output.write(buffer, 0 , readBytes);
                            }
                            output.close();
                        } else {
                            Log.e(TAG, "OTA File outside the install dir canonical file " + fileEntry.getCanonicalPath());
                            return null;
                        }
                        zipInput.closeEntry();
                        // Only files written to the install dir are returned. Recovery files stay
                        // in the backup dir, where getBackupUris finds them for an install called
                        // with a null URI.
                        if (installDevice == use) {
                            File firmwareFile = new File(use, name);
                            if (DEBUG) Log.d(TAG, "Adding Uri " + Uri.fromFile(firmwareFile));
                            uris.add(Uri.fromFile(firmwareFile));
                        }
                    }
                }
            } catch (IOException ex ) {
                // A failure after the first entry returns null. A failure before any entry is read
                // falls back to flashing the package file itself.
                if (entryStarted) {
                    Log.e(TAG, "getUrisFromUpgradePackage error extracting package " + ex);
                    return null;
                }
                // The package could not be read, flash the file itself
                uris.add(uri);
                if (DEBUG) Log.d(TAG, "Adding Uri:" + uri);
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e(TAG, "getUrisFromUpgradePackage Error closing output file ");
                    }
                }
                if (zipInput != null) {
                    try {
                        zipInput.close();
                    } catch (IOException e) {
                        Log.e(TAG, " getUrisFromUpgradePackage Error closing zip file ");
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(TAG, " getUrisFromUpgradePackage Error closing input file ");
                    }
                }
            }

            // There is no zip file, just a file to be flashed
            if (uris.size() == 0) {
                // Reached when nothing was added to the install dir, for example when the zip held
                // only recovery entries. The file is copied into the install dir, and the returned
                // URI still points at the original location.
                File fileEntry = new File(uri.getPath());
                FileOutputStream outputFile = null;
                FileInputStream inputFile = null;
                try {
                    File fileCopy = new File(installDevice, fileEntry.getName());
                    if (fileCopy.exists()) {
                        fileCopy.delete();
                    }
                    outputFile = new FileOutputStream(fileCopy);
                    inputFile = new FileInputStream(fileEntry);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    while ((read = inputFile.read(buffer)) > 0) {
                        outputFile.write(buffer, 0, read);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                } finally {
                    if (inputFile != null) {
                        try {
                            inputFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outputFile != null) {
                        try {
                            outputFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                uris.add(uri);
                if (DEBUG) Log.d(TAG, "Adding Uri:" + uri);
            }

            return uris;
        } else {
            Log.e(TAG, "getUrisFromUpgradePackage installDir:" + dir + " or uri:" + uri + " null");
        }

        return null;
    }

    /**
     * Removes the whole directory, not just its contents, because directoryOnly is false.
     */
    private void deleteFirmwareDir(int pid, int vid, UUID uuid) {
        File dir = new File(context.getFilesDir(), "firmware/" + buildDirName(pid, vid, uuid));
        if (dir != null && dir.exists()) {
            deleteFiles(dir.getAbsolutePath(), false);
        }
    }

    /**
     * Same as deleteFirmwareDir, for backup/<device dir> including its recovery subfolder.
     */
    private void deleteBackupDir(int pid, int vid, UUID uuid) {
        File dir = new File(context.getFilesDir(), "backup/" + buildDirName(pid, vid, uuid));
        if (dir != null && dir.exists()) {
            deleteFiles(dir.getAbsolutePath(), false);
        }
    }

    /**
     * Only logs the first URI; no session is informed here.
     */
    @Override
    public void onModUrisChanged(int vid, int pid, final UUID uid, List<Uri> uris) {
        Uri uri = uris.get(0);
        if (DEBUG) Log.d(TAG, "onFlashBegin uid:" + uid + " vid:" + vid + " uri:" + uri);
    }

    /**
     * installDone always reaches the session. Only a value of 0 also deletes the firmware and
     * backup directories, so after any other value the files stay for a later install from backup.
     */
    @Override
    public void onModEvent(int vid, int pid, final UUID uid, int value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (DEBUG) Log.d(TAG, "onFlashEnd uid:" + uid + " vid:" + vid);
                ModFirmwareUpdateManager2 session = findOrCreateSession(pid, vid, uid);
                if (session != null) {
                    session.installDone(value);
                }
                if (value == 0) {
                    deleteFirmwareDir(pid, vid, uid);
                    if (DEBUG) Log.d(TAG, "flash success deleting  backup");
                    deleteBackupDir(pid, vid, uid);
                }
            }
        });
    }

    public void deleteFiles(String name, boolean directoryOnly) {
        File file =
                name != null && name.startsWith("/")
                        ? new File(name) : new File(this.context.getFilesDir(), name);
        if (file != null && file.exists()) {
            String command = "rm -rf " + file.getAbsolutePath();
            if (directoryOnly) {
                command = "rm -rf " + file.getAbsolutePath() + "/*";
            }
            Runtime runtime = Runtime.getRuntime();
            try {
                if (DEBUG) Log.d(TAG, "Deleting: " + command);
                runtime.exec(new String[] {"sh", "-c", command}).waitFor();
            } catch (IOException ie) {
                Log.e(TAG, "Cannot delete " + ie);
            } catch (InterruptedException ie) {
                Log.e(TAG, "Interrupted while deleting " + ie);
                // Restores the interrupt flag so the handler thread or caller can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Reads the fw_version file from the directory named by the apba_ctrl_path resource.
     */
    String readApbaFirmwareVersion(Context context) {
        return Utils.readFile(context.getResources().getString(R.string.apba_ctrl_path)
                + "/fw_version");
    }

    /**
     * Both ids are hex text. For example, "1a" becomes 26, and "ffffffff" parses as a long and
     * then narrows to the int -1. It returns EINVAL if either file fails to parse; the vendor id
     * may already be set by then.
     */
    int readApbaIds(ModInfo info, Context context) {
        int result = 0;
        String apbPath = context.getResources().getString(R.string.apba_ctrl_path);
        try {
            info.vendorId = (int)Long.parseLong(Utils.readFile(apbPath + "/vid"),
                    16);
            info.productId = (int)Long.parseLong(Utils.readFile(apbPath + "/pid"),
                    16);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Unable to read apba ids", nfe);
            result = OsConstants.EINVAL;
        }
        return result;
    }


    /**
     * Returns null when the ids cannot be read. Otherwise it fills in the version, the fixed
     * product name "APBA", and the build's serial and type.
     */
    public ModInfo createApbaInfo() {
        ModInfo info = new ModInfo();
        int ret = readApbaIds(info, context);
        if (ret != OsConstants.EINVAL) {
            info.firmwareVersion = readApbaFirmwareVersion(context);
            if (DEBUG) {
                Log.d(TAG, "APBA version: " + info.firmwareVersion +
                        " pid:" + info.productId + " vid:" + info.vendorId);
            }
            info.productName = "APBA";
            info.serial = Build.SERIAL;
            info.buildType = Build.TYPE;
            info.vendorName = null;
        } else {
            info = null;
        }
        return info;
    }

    /**
     * Built once and cached. Its update status, version, URI and size are restored from the "apba"
     * preferences, with 0 or null defaults for missing keys.
     */
    protected ApbaFirmwareUpdater getApbaSession() {
        if (apbaSession == null) {
            ModInfo modInfo = createApbaInfo();
            if (modInfo != null) {
                SharedPreferences prefs = context.getSharedPreferences("apba", Context.MODE_PRIVATE);
                if (prefs != null) {
                    int status = prefs.getInt("update_status", 0);
                    String version = prefs.getString("update_version", null);
                    String uri = prefs.getString("update_uri", null);
                    long size = prefs.getLong("update_size", 0);
                    apbaSession = new ApbaFirmwareUpdater(context, this, otaRegistry,
                            otaService, modInfo);
                    if (DEBUG) {
                        Log.d(TAG, "Reading APBA info from shared prefs status:" + status +
                                "version:" + version + " uri:" + uri + " size:" + size);
                    }
                    // The APBA session has no details, a battery requirement of 0, a managed value
                    // of 1, and is always mandatory.
                    apbaSession.restoreState(status, version, null, uri,
                            size, 0, 1, true);
                } else {
                    apbaSession = new ApbaFirmwareUpdater(context, this, otaRegistry,
                            otaService, modInfo);
                    apbaSession.restoreState(0, null, null, null, 0, 0, 1, true);
                    if (DEBUG) Log.d(TAG, "No APBA info in shared pref, starting new");
                    prefs.edit().putInt("update_status", 0)
                            .putString("update_version", null)
                            .putString("update_uri", null)
                            .putLong("update_size", 0)
                            .commit();
                }
            }
        }
        return apbaSession;
    }

    public ModCheckinHelper getCheckinHelper() {
        return checkinHelper;
    }

    /**
     * Runs findOrCreateSession for every row whose update_status is not 0, rebuilding sessions as
     * needed, and cancels each with the multiple-sessions notice.
     */
    private void cancelConflictingSessions() {
        String[] projection =
                new String[]{"vid", "pid",
                        "uid"};
        String[] selectionArgs = new String[]{
                String.valueOf(0)};
        Cursor cursor = context.getContentResolver()
                .query(ModContract.CONTENT_URI_MOD, projection,
                        "update_status!=?", selectionArgs, null);
        if (cursor != null && cursor.getCount() != 0) {
            // Moving to -1 makes the first moveToNext land on row 0.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                int pid = cursor.getInt(cursor.getColumnIndex("pid"));
                int vid = cursor.getInt(cursor.getColumnIndex("vid"));
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                ModFirmwareUpdateManager2 updateSession = findOrCreateSession(pid, vid,
                        UUID.fromString(uid));
                if (updateSession != null) {
                    if (DEBUG) {
                        Log.d(TAG, "Cancelling because of ota conflict vid:" +
                                vid + " pid:" + pid + " uid:" + uid);
                    }
                    updateSession.cancelUpdate(ModUpdateSession.UpdateNotice
                            .NOTIFY_CONTENT_UPDATE_CANCELLED_BY_MULTIPLE_SESSIONS);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Runs the same update_status query as cancelConflictingSessions, but only reports whether any
     * row matched.
     */
    private boolean hasPendingUpdates() {
        boolean pending;
        String[] projection =
                new String[]{"vid", "pid",
                        "uid"};
        String[] selectionArgs = new String[]{
                String.valueOf(0)};
        Cursor cursor = context.getContentResolver()
                .query(ModContract.CONTENT_URI_MOD, projection,
                        "update_status!=?", selectionArgs, null);
        pending = (cursor != null && cursor.getCount() != 0);
        if (cursor != null) {
            cursor.close();
        }
        return pending;
    }

    /**
     * True only when the single matching row has is_certified equal to 1. A null uid or a missing
     * row gives false.
     */
    public boolean isCertified(int pid, int vid, UUID uid) {
        boolean isCertified = false;
        String[] projection = new String[]{"is_certified"};
        Cursor cursor = null;
        if (uid != null) {
            String uuid = uid.toString();
            String[] selectionArgs = new String[]{String.valueOf(vid), String.valueOf(pid), uuid};
            cursor = context.getContentResolver().query(ModContract.CONTENT_URI_MOD,
                    projection, "vid=? and pid=? and uid=?", selectionArgs, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                int isCertInt = cursor.getInt(cursor.getColumnIndex("is_certified"));
                if (isCertInt == 1) {
                    isCertified = true;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return isCertified;
    }

}
