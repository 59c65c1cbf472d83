/*
 * Runs the bound and started Android service that tracks attached mod devices and gives apps an
 * IModManager binder for them. ModHotplugManager is given this service as its ModDeviceListener at
 * construction. Each hotplug callback updates the database, battery monitoring and per-protocol
 * handlers. It then calls every registered IModListener whose protocol key intersects the device's
 * declared protocols and sends permission-guarded broadcasts to the current user. Blocking work
 * (OEM subsystem queries, checkins, firmware consent, battery and RTC handling) is posted to one
 * handler thread, and cold-boot readiness is shared through coldBootLock so that listMods can wait
 * for onReady.
 */
package com.motorola.modservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.Base64;
import android.util.Log;

import com.motorola.fmwkwrapper.IFrameworkProxyService;
import com.motorola.mod.IModAuthenticator;
import com.motorola.mod.IModListener;
import com.motorola.mod.IModManager;
import com.motorola.mod.ModBattery;
import com.motorola.mod.ModConnection;
import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModInterfaceDelegation;
import com.motorola.mod.ModManager;
import com.motorola.mod.ModProtocol;
import com.motorola.mod.Utils;
import com.motorola.modservice.compat.hidden.ReceiverCompat;
import com.motorola.modservice.compat.hidden.ServiceManagerCompat;
import com.motorola.modservice.compat.hidden.SystemPropertiesCompat;
import com.motorola.modservice.compat.hidden.UserHandleCompat;
import com.motorola.modservice.ui.intro.IntroProducts;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ModManagerService extends Service implements ModDeviceListener {
    /**
     * True whenever the ro.adb.secure system property is anything other than "1", including when
     * it is missing or unreadable. Almost every verbose log in the service is gated on this flag,
     * and it has package access.
     */
    static final boolean adbInsecure =
            !"1".equals(SystemPropertiesCompat.get("ro.adb.secure", ""));
    private static final String TAG = "ModManagerService";
    /**
     * Actions and extra keys for intents the service sends to itself through startService or a
     * PendingIntent. onStartCommand dispatches on these action names, and the OEM reply handlers
     * read the vid, pid, uid, package, code and seq extras from them.
     */
    private static final String ACTION_MOD_SERVICE_BOOT =
        "com.motorola.modservice.ACTION_BOOT";
    private static final String ACTION_MOD_SERVICE_EOD =
        "com.motorola.modservice.EOD";
    private static final String ACTION_MOD_SERVICE_APBAUP =
        "com.motorola.modservice.APBAUP";
    private static final String EXTRA_MOD_SERVICE_APBAFILE =
        "apbaloc";
    private static final String ACTION_MOD_SERVICE_RTC_SYNC =
        "com.motorola.modservice.rtc_sync";
    private static final String ACTION_PHONE_BATTERY_LOW =
        "com.motorola.modservice.PB_LOW";
    private static final String ACTION_MOD_SERVICE_OEM_RESPONSE =
        "com.motorola.modservice.OFW";
    private static final String EXTRA_MOD_SERVICE_VID =
        "vid";
    private static final String EXTRA_MOD_SERVICE_PID =
        "pid";
    private static final String EXTRA_MOD_SERVICE_UID =
        "uid";
    private static final String EXTRA_MOD_SERVICE_PACKAGE =
        "package";
    private static final String EXTRA_MOD_SERVICE_CODE =
        "code";
    private static final String EXTRA_MOD_SERVICE_SEQ =
        "seq";
    private static final String ACTION_MOD_SERVICE_OEM_GET =
        "com.motorola.modservice.OGET";
    private static final String ACTION_MOD_SERVICE_OEM_SET =
        "com.motorola.modservice.OSET";
    private static final String EXTRA_MOD_SERVICE_PROPERTY =
        "property";
    private static final String EXTRA_MOD_SERVICE_VALUE =
        "value";
    private static final boolean apbaEnabled = false;

    /**
     * Property names and values exchanged with the OEM subsystem through oemManager. The status
     * property drives the reset chain that starts in requestOemStatus, the version property ends
     * that chain, and the logs property is what a dump request reads.
     */
    private static final String OEM_SUBSYSTEM_STATUS_PROPERTY = "status";
    private static final String OEM_SUBSYSTEM_STATUS_IN_UPDATING = "in_updating";
    private static final String OEM_SUBSYSTEM_STATUS_IDLE = "idle";
    private static final String OEM_SUBSYSTEM_VERSION_PROPERTY = "version";
    private static final String OEM_SUBSYSTEM_FAILURE_LOGS_PROPERTY = "logs";

    /**
     * All 32 bits are set, so formatting with %08X yields the ten-character string 0xFFFFFFFF.
     * applyFirmwareUpdate passes that string as the new firmware version when it refuses an update
     * before any flashing.
     */
    private final static int MDI_INVALID_HEX_CODE = 0xFFFFFFFF;
    /**
     * onProtocolMessage substitutes this for a null uuid on an attach failure, so the later
     * ParcelUuid and toString calls get a value. Message type 1 compares against this exact
     * instance by reference.
     */
    static final UUID nullUuid = new UUID(0, 0);
    static final String invalidHexValue = String.format("0x%08X", MDI_INVALID_HEX_CODE);

    /**
     * Set once in the static block at class load, so that updateDockState can compare a dock
     * device's type value with the desk type as a plain int.
     */
    private static final int deskDockType;

    static {
        deskDockType = ModDevice.ModTypeDock.DESK.getValue();
    }

    /**
     * There are two tiers of attach and detach intents. The SERVICE_MOD_* pair is built by
     * broadcastAttach and broadcastDetach and routed through dispatchAttachDetach. MOD_ATTACH,
     * MOD_DETACH and the other MOD_* actions are sent directly to receivers holding
     * MOD_ACCESS_INFO or MOD_INTERNAL.
     */
    private final static String ACTION_SERVICE_MOD_ATTACH =
            "com.motorola.mod.action.SERVICE_MOD_ATTACH";
    private final static String ACTION_SERVICE_MOD_DETACH =
            "com.motorola.mod.action.SERVICE_MOD_DETACH";
    private final static String ACTION_MOD_ATTACH =
            "com.motorola.mod.action.MOD_ATTACH";
    private final static String ACTION_MOD_DETACH =
            "com.motorola.mod.action.MOD_DETACH";
    private final static String ACTION_MOD_ATTACH_FAILED =
            "com.motorola.mod.action.MOD_ATTACH_FAILED";
    private final static String ACTION_MOD_ENUMERATION_DONE =
            "com.motorola.mod.action.MOD_ENUMERATION_DONE";
    private final static String ACTION_MOD_REQUEST_FIRMWARE =
            "com.motorola.mod.action.MOD_REQUEST_FIRMWARE";
    private final static String ACTION_SERVICE_STARTED =
            "com.motorola.mod.action.SERVICE_STARTED";
    private final static String ACTION_MOD_USB_CONFLICT_DETECTED =
            "com.motorola.mod.action.MOD_USB_CONFLICT_DETECTED";
    private final static String ACTION_MOD_FIRMWARE_UPDATE_DONE =
            "com.motorola.mod.action.MOD_FIRMWARE_UPDATE_DONE";
    private final static String ACTION_MOD_EVENT =
            "com.motorola.mod.action.MOD_EVENT";
    private final static String ACTION_MOD_ERROR =
            "com.motorola.mod.action.MOD_ERROR";
    private final static String ACTION_MOR_CAPABILITY_CHANGED =
            "com.motorola.mod.action.MOD_CAPABILITY_CHANGED";
    private final static String ACTION_OEM_DUMP_REQUEST =
            "com.motorola.mod.action.OEM_DUMP_REQUEST";
    private final static String ACTION_OEM_DUMP_RESULT =
            "com.motorola.mod.action.OEM_DUMP_RESULT";
    private final static String EXTRA_SERVICE_MOD =
            "mod";
    private final static String EXTRA_SERVICE_CATEGORY =
            "category";
    private final static String EXTRA_SERVICE_TYPE =
            "type";
    private final static String EXTRA_MOD_PROTOCOLS =
            "protocols";
    private final static String EXTRA_VENDOR_KEY =
            "vendor";
    private final static String EXTRA_PRODUCT_KEY =
            "product";
    private final static String EXTRA_MOD_EVENT =
            "mod_event";
    private final static String KEY_USB_STATUS =
            "usb";
    private final static String EXTRA_MOD_ERROR =
            "mod_error";
    private final static String PROPERTY_DEMO_MODE_CHARGING = "persist.mot.demo_mode_charging";
    private final static String AUTH_FAILED_EVENT_REASON =
            "reason";
    private final static String EXTRA_LAUNCH_CAR_MODE = "car_mode";
    private final static String KEY_SETUP_COMPLETE = "setup_complete";
    /**
     * MOD_INTERNAL guards the service-internal broadcasts and the binder calls that change state,
     * and MOD_ACCESS_INFO guards device information broadcasts. RAW_PROTOCOL replaces MOD_INTERNAL
     * when opening a raw delegation. MOD_SERVICE is checked only by addModService on platform SDKs
     * below 105.
     */
    private final static String MOD_ACCESS_INFO =
            "com.motorola.mod.permission.MOD_ACCESS_INFO";
    private final static String MOD_INTERNAL =
            "com.motorola.mod.permission.MOD_INTERNAL";
    private final static String RAW_PROTOCOL =
            "com.motorola.mod.permission.RAW_PROTOCOL";
    private final static String MOD_SERVICE_PERM =
            "com.motorola.mod.permission.MOD_SERVICE";

    /**
     * Compared with entries of a device's builtin config array: index 1 in applyCurrentLimit and
     * index 6 in updateDockState.
     */
    private static final byte CONFIG_VALUE_TRUE = 0x01;

    /**
     * Both are static but loaded from resources in onCreate, and both are used as milliseconds.
     * coldBootTimeout bounds the wait in listMods and the ordered detach wait. foregroundGraceTime
     * is the window after lastBootTime during which broadcasts get FLAG_RECEIVER_FOREGROUND.
     */
    private static int coldBootTimeout;
    private static int foregroundGraceTime;
    /**
     * An elapsed-realtime stamp that is set only when the boot action arrives. Until then it stays
     * 0, so applyBroadcastFlags measures the grace window from device boot.
     */
    private long lastBootTime;

    /**
     * The monitor for coldBootComplete. onReady sets the flag and calls notifyAll while holding
     * this lock, and listMods waits on it, so every read and write of the flag happens inside the
     * lock.
     */
    private Object coldBootLock = new Object();
    private Handler workHandler;
    private HandlerThread workThread;
    /**
     * coldBootTasksDone makes performColdBootTasks run once even though every onStartCommand posts
     * it again. compatible is false when a required feature is missing. Every lifecycle method
     * returns early in that case, because onCreate then leaves the managers null.
     */
    private boolean coldBootTasksDone;
    private boolean coldBootComplete;
    private boolean compatible;
    /**
     * Each listener is registered with an int[] cookie of protocol ids. Every broadcast pass and
     * registration on this list happens inside synchronized(this), because the list allows only
     * one broadcast pass at a time.
     */
    private RemoteCallbackList<IModListener> broadcastListeners;
    private ModManagerBinder modManagerBinder;
    private ModHotplugManager hotplugManager;
    private ModCheckinHelper checkinHelper;
    private ModPermissionManager permissionManager;
    private ModFirmwareUpdateManager otaManager;
    private BatteryMonitor batteryMonitor;
    BroadcastReceiver firmwareConsentReceiver = null;
    BroadcastReceiver userStartedReceiver = null;
    BroadcastReceiver oemDumpReceiver = null;
    private PendingIntent eodAlarmIntent;
    /**
     * Handlers keyed by device and protocol, created by registerProtocolHandlers and read by
     * notifyConnection, onProtocolEvent and getProtocolBinder, always under synchronized(this).
     * The BATTERY and PTP keys of one device map to the same handler object.
     */
    private ArrayMap<DeviceProtocolKey, ModServiceClient> protocolHandlers;
    private OemSubsystemManager oemManager;

    /**
     * The device for which the last firmware request broadcast was sent. listMods with bringup
     * false appends it to its result, and onStatusChanged clears it when source 0 reports event 1.
     */
    private ModDevice currentMod = null;
    private DockStateObserver dockStateObserver;
    private CarModeReceiver carModeReceiver;

    @Override
    public void onCreate() {
        if (adbInsecure) {
            Log.i(TAG, "onCreate");
        }
        // The required-feature check runs first. When it fails, the incompatible activity is shown
        // and onCreate returns before any manager exists, so later callbacks must check compatible
        // before touching those fields.
        compatible = checkRequiredFeatures(getApplicationContext());
        if (!compatible) {
            Log.e(TAG, "Incompatible SDK version, stopping.");
            startActivity(new Intent(this, ModAppIncompatibleActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        Resources res = getResources();
        coldBootTimeout = res.getInteger(R.integer.gb_coldboot_timeout);
        foregroundGraceTime = res.getInteger(R.integer.foreground_grace_time);
        broadcastListeners = new RemoteCallbackList<>();
        // The construction order matters. ModHotplugManager needs the binder and this listener,
        // and the update manager and the OEM manager are both taken from its flasher.
        // ModPermissionManager receives addModService wrapped in a Runnable so that it can publish
        // the binder later.
        modManagerBinder = new ModManagerBinder();
        checkinHelper = new ModCheckinHelper(this);
        hotplugManager = new ModHotplugManager(this, modManagerBinder, this);

        Runnable serviceAdder = new Runnable() {
            @Override
            public void run() {
                addModService();
            }
        };
        permissionManager = new ModPermissionManager(this, serviceAdder);
        ModFirmwareLoader flasher = hotplugManager.getFlasher();
        otaManager = new ModFirmwareUpdateManager(this,
            modManagerBinder.asBinder(), flasher, hotplugManager);
        oemManager = flasher.getFlasher();
        protocolHandlers = new ArrayMap<>();
        userStartedReceiver = new UserStartedReceiver();
        // Registered for the current user. On each user start the receiver re-sends attach
        // broadcasts for the devices that are already up.
        ReceiverCompat.registerReceiverAsUser(userStartedReceiver, UserHandleCompat.current(),
            new IntentFilter(Intent.ACTION_USER_STARTED),
            null, null, this);

        // One background thread serves both workHandler and the BatteryMonitor handler. OEM
        // requests, checkins and battery messages therefore run in posting order on it and never
        // on the main thread.
        workThread = new HandlerThread("Mod Service");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        batteryMonitor = new BatteryMonitor(this, workThread.getLooper());
        oemDumpReceiver = new OemDumpReceiver();
        // Only senders holding MOD_INTERNAL can deliver a dump request to this receiver.
        ReceiverCompat.registerReceiverAsUser(oemDumpReceiver, UserHandleCompat.current(),
            new IntentFilter(ACTION_OEM_DUMP_REQUEST), MOD_INTERNAL,
            null, this);
        coldBootTasksDone = false;
        new ProtocolConfig();
        // supportedProtocols, read from the shared ProtocolConfig, backs getSupportedProtocolIds
        // and supportsProtocol.
        protocolManager = ProtocolConfig.getInstance();
        supportedProtocols = protocolManager.getProtocols();

        // Both dock helpers are created here but register nothing until updateDockState picks a
        // dock state. The observer is given workHandler, so its onChange runs on the work thread.
        dockStateObserver = new DockStateObserver(workHandler);
        carModeReceiver = new CarModeReceiver();

    }

    @Override
    public void onDestroy() {
        if (adbInsecure) {
            Log.i(TAG, "onDestroy");
        }
        if (!compatible) {
            return;
        }
        // quitSafely lets messages that are already due finish and drops later ones. Battery
        // state, pending OEM requests, hotplug tracking and the proxy binding are then released
        // before the listener list is killed.
        workThread.quitSafely();
        batteryMonitor.release();
        oemManager.cancelAll();
        hotplugManager.stop();
        permissionManager.unbindProxyService();
        // kill unregisters every listener. It takes the same lock as the broadcasts, so no
        // broadcast pass can be open while it runs.
        synchronized (this) {
            broadcastListeners.kill();
        }
        otaManager.destroy();
        // The end-of-day alarm exists only if the boot action was received. Both the AlarmManager
        // entry and the PendingIntent itself are cancelled.
        if (eodAlarmIntent != null) {
            AlarmManager aMgr = getSystemService(AlarmManager.class);
            aMgr.cancel(eodAlarmIntent);
            eodAlarmIntent.cancel();
            eodAlarmIntent = null;
            workHandler = null;
        }

        unregisterReceiver(userStartedReceiver);
        unregisterReceiver(oemDumpReceiver);
        // Every handler created by registerProtocolHandlers is told to stop. A handler shared by
        // the BATTERY and PTP keys is called once per key, so it gets onStop twice.
        for (ModServiceClient client: protocolHandlers.values()) {
            client.onStop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get no binder when the feature check failed.
        if (!compatible) {
            return null;
        }
        // Also start the service so it outlives its bindings
        intent.setClass(this, ModManagerService.class);
        startService(intent);
        return modManagerBinder.asBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. An incompatible
        // service asks not to be restarted.
        int status = START_STICKY;
        if (adbInsecure) {
            Log.i(TAG, "onStartCommand: " + intent);
        }
        if (!compatible) {
            return START_NOT_STICKY;
        }
        boolean refResetNeeded = false;
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_UID_REMOVED.equals(action)) {
                // -10000 is only the value for a missing extra. The permission manager is told
                // only about real uid or user ids.
                int uid = intent.getIntExtra(Intent.EXTRA_UID, -10000);
                if (uid != -10000) {
                    permissionManager.onUidRemoved(uid);
                }
            } else if (Intent.ACTION_USER_REMOVED.equals(action)) {
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, -10000);
                if (userId != -10000) {
                    permissionManager.onUserRemoved(userId);
                }
            } else if (ACTION_MOD_SERVICE_BOOT.equals(action)) {
                // The boot action schedules a daily, inexact, repeating RTC_WAKEUP alarm that
                // restarts the service with the EOD action. The first run is one day after the
                // start-of-day value, and the interval 24*3600*1000 equals 86,400,000 ms, which
                // still fits in an int.
                Intent alarmIntent = new Intent(ACTION_MOD_SERVICE_EOD);
                alarmIntent.setClass(this, ModManagerService.class);
                PendingIntent pi = PendingIntent.getService(this, 0,
                    alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                long startOfDay = ModDbManager.getStartOfDay(System.currentTimeMillis());
                long firstLaunch = startOfDay + 24 * 3600 * 1000;
                AlarmManager aMgr = getSystemService(AlarmManager.class);
                // Request code 0 with FLAG_UPDATE_CURRENT means a repeated boot action gets the
                // same PendingIntent back. setInexactRepeating then replaces the earlier alarm
                // instead of adding a second one.
                eodAlarmIntent = pi;
                aMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstLaunch,
                    24 * 3600 * 1000, pi);
                lastBootTime = SystemClock.elapsedRealtime();
                // Only the boot path passes true to syncCachedId below.
                refResetNeeded = true;
            } else if (ACTION_MOD_SERVICE_EOD.equals(action)) {
                midnightCheckins();
            } else if (ACTION_MOD_SERVICE_OEM_RESPONSE.equals(action)) {
                postOemResponse(intent);
            } else if (ACTION_MOD_SERVICE_OEM_GET.equals(action)) {
                postOemGet(intent);
            } else if (ACTION_MOD_SERVICE_OEM_SET.equals(action)) {
                postOemSet(intent);
            } else if (apbaEnabled && ACTION_MOD_SERVICE_APBAUP.equals(action)) {
                handleRtcSync(intent);
            } else if (ACTION_MOD_SERVICE_RTC_SYNC.equals(action)) {
                batteryMonitor.queueRtcSync(intent);
            }
        }

        // Every start command, whatever its action, posts the cold boot tasks and a cached-id sync
        // through hotplugManager. The tasks run only once because of coldBootTasksDone, while the
        // sync runs every time.
        final boolean scheduled = refResetNeeded;
        hotplugManager.post(new Runnable() {
            @Override
            public void run() {
                performColdBootTasks();
                ModDbManager.getInstance().syncCachedId(ModManagerService.this, scheduled);
            }
        });
        return status;
    }

    /**
     * Runs daily from the EOD alarm. Every device that is up behind an enabled connection gets a
     * detach checkin with flag 1, whereas a real detach uses 0. The work is posted to workHandler
     * because listMods can block while waiting for cold boot.
     */
    private void midnightCheckins() {
        if (adbInsecure) {
            Log.i(TAG, "midnight checkins for MODs");
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<ModDevice> mods = listMods(new int[]{256}, true);
                if (mods != null) {
                    for (ModDevice mod : mods) {
                        checkinHelper.logDetach(mod, 1);
                    }
                }
            }
        };

        workHandler.post(task);
    }

    /**
     * Runs on the work thread after a user start. It re-sends attach broadcasts, including the
     * legacy service attach, for the devices listMods reports as up, so that receivers of the
     * current user see devices that were attached before it started.
     */
    private void sendAttachForSecondaryUser() {
        List<ModDevice> mods = listMods(new int[]{256}, true);
        if (mods != null) {
            if (adbInsecure && mods.size() > 0) {
                Log.i(TAG, "Sending ATTACH event for secondary user");
            }
             for (ModDevice mod : mods) {
                 broadcastAttach(mod, true);
             }
        }
    }

    /**
     * addModService - so apps can access ModService
     */
    private void addModService() {
        if (adbInsecure) {
            Log.i(TAG, "Adding ModService");
        }
        int apiVersion = ModManager.getModPlatformSDKVersion();
        int perm = checkSelfPermission(MOD_SERVICE_PERM);
        // On platform SDK below 105 without the MOD_SERVICE permission, the binder is registered
        // directly with the service manager. Otherwise registration goes through the framework
        // proxy, and the direct call is used as a fallback if the name is still not found.
        // Example: SDK 104 with the permission granted takes the proxy path.
        boolean skipMdSvc = apiVersion < 105 && perm != PackageManager.PERMISSION_GRANTED;
        // Failures are logged and not rethrown, so the lookup and fallback below still run after a
        // failed proxy call.
        try {
            if (skipMdSvc) {
                ServiceManagerCompat.addService("ModService",
                        modManagerBinder);
            } else {
                IFrameworkProxyService psvc = permissionManager.getProxyService();
                // A null proxy is not treated as an error here. The lookup below then finds no
                // service, and the direct registration is attempted.
                if (psvc != null) {
                    psvc.addService("ModService", modManagerBinder);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Exception in add ModService", t);
        }
        if (!skipMdSvc) {
            if (ServiceManagerCompat.getService("ModService") == null) {
                try {
                    ServiceManagerCompat.addService("ModService",
                            modManagerBinder);
                } catch (Throwable t) {
                    Log.e(TAG, "Exception in add ModService", t);
                }
            }
        }
    }

    /**
     * broadcastServiceStarted - lets apps know ModService start
     */
    private void broadcastServiceStarted() {
        // Only receivers holding MOD_INTERNAL in the current user hear that the service started.
        Intent intent = new Intent(ACTION_SERVICE_STARTED);
        sendBroadcastAsUser(intent, UserHandleCompat.current(),
                MOD_INTERNAL);
    }

    /**
     * Startup work that runs once. It announces the service, asks the flasher to update the APBA
     * firmware, and applies the default USB priority from resources. It runs through
     * hotplugManager.post, not workHandler.
     */
    private void performColdBootTasks() {
        if (coldBootTasksDone) {
            return;
        }
        coldBootTasksDone = true;
        broadcastServiceStarted();
        ModFirmwareLoader flasher = hotplugManager.getFlasher();
        // A result of 0 is success. Any other value is only logged, so startup continues even when
        // the APBA update fails.
        int apbaResult = flasher.updateApbaFirmware(this);
        if (apbaResult == 0) {
            if (adbInsecure) {
                Log.i(TAG, "APBA update was successful, current version=" +
                        flasher.readFirmwareVersion(this));
            }
        } else {
            if (adbInsecure) {
                Log.i(TAG, "APBA update failed, code=" + apbaResult);
            }
        }
        Resources res = this.getResources();
        // Any nonzero resource value becomes 1, because setUsbPriorityPath accepts only 0 and 1.
        // Its boolean result is ignored here.
        int defaultUsbPath = res.getInteger(R.integer.usb_priority_default);
        setUsbPriorityPath((defaultUsbPath == 0) ? 0 : 1);
    }

    private void handleRtcSync(Intent intent) {
        if (!apbaEnabled) {
            return;
        }

        final Uri uri = intent.getParcelableExtra(EXTRA_MOD_SERVICE_APBAFILE);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    hotplugManager.getFlasher().loadApbaFirmware(ModManagerService.this, uri, false);
                } catch (Exception e) {
                    if (ModManagerService.adbInsecure) {
                        Log.e(TAG, "Exception in updating APBA", e);
                    }
                }
            }
        };
        workHandler.post(task);
    }

    /**
     * The OEM reply handlers each copy the intent's extras inside a task on workHandler and pass
     * them to oemManager. Missing extras become -1, null, or the default error code, which is
     * EFAULT for this plain response.
     */
    private void postOemResponse(Intent intent) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int vendor = intent.getIntExtra(EXTRA_MOD_SERVICE_VID, -1);
                int product = intent.getIntExtra(EXTRA_MOD_SERVICE_PID, -1);
                ParcelUuid uuid = intent.getParcelableExtra(EXTRA_MOD_SERVICE_UID);
                String pkg = intent.getStringExtra(EXTRA_MOD_SERVICE_PACKAGE);
                int code = intent.getIntExtra(EXTRA_MOD_SERVICE_CODE, OsConstants.EFAULT);
                int seq = intent.getIntExtra(EXTRA_MOD_SERVICE_SEQ, -1);
                oemManager.onOemResponse(ModManagerService.this, seq, vendor, product,
                        (uuid == null ? null : uuid.getUuid()), pkg, code);
            }
        };

        workHandler.post(task);
    }

    private void postOemGet(Intent intent) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int vendor = intent.getIntExtra(EXTRA_MOD_SERVICE_VID, -1);
                int product = intent.getIntExtra(EXTRA_MOD_SERVICE_PID, -1);
                ParcelUuid uuid = intent.getParcelableExtra(EXTRA_MOD_SERVICE_UID);
                String pkg = intent.getStringExtra(EXTRA_MOD_SERVICE_PACKAGE);
                String property = intent.getStringExtra(EXTRA_MOD_SERVICE_PROPERTY);
                String value = intent.getStringExtra(EXTRA_MOD_SERVICE_CODE);
                int seq = intent.getIntExtra(EXTRA_MOD_SERVICE_SEQ, -1);
                oemManager.onOemStringResponse(ModManagerService.this, seq, vendor, product,
                        (uuid == null ? null : uuid.getUuid()), pkg,
                        property, value);
            }
        };

        workHandler.post(task);
    }
    /**
     * Like postOemGet, but it also carries the value that was set and a result code, which
     * defaults to EINVAL when the sender leaves it out.
     */
    private void postOemSet(Intent intent) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int vendor = intent.getIntExtra(EXTRA_MOD_SERVICE_VID, -1);
                int product = intent.getIntExtra(EXTRA_MOD_SERVICE_PID, -1);
                ParcelUuid uuid = intent.getParcelableExtra(EXTRA_MOD_SERVICE_UID);
                String pkg = intent.getStringExtra(EXTRA_MOD_SERVICE_PACKAGE);
                String property = intent.getStringExtra(EXTRA_MOD_SERVICE_PROPERTY);
                String value = intent.getStringExtra(EXTRA_MOD_SERVICE_VALUE);
                int code = intent.getIntExtra(EXTRA_MOD_SERVICE_CODE, OsConstants.EINVAL);
                int seq = intent.getIntExtra(EXTRA_MOD_SERVICE_SEQ, -1);
                oemManager.onOemSetResponse(ModManagerService.this, seq, vendor, product,
                        (uuid == null ? null : uuid.getUuid()), pkg,
                        property, value, code);
            }
        };

        workHandler.post(task);
    }

    /*
     * OEM Subsystem specific
     */
    private void requestOemStatus(final ModDevice mod) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int rc = oemManager.getOemProperty(mod.getVendorId(), mod.getProductId(),
                    mod.getUniqueId(), modManagerBinder.asBinder(), mod.getPackage(),
                    ModManagerService.this, OEM_SUBSYSTEM_STATUS_PROPERTY, new ModStateCallback() {
                    @Override
                    public void reportInfo(int vendorId, int productId, UUID uuid, String pkg,
                                           String property, String state) {
                        handleOemStatus(vendorId, productId, uuid, pkg, property, state);
                    }
                    @Override
                    public void reportEvent(int vendorId, int productId, UUID uuid, String pkg,
                                            int status) {}
                    @Override
                    public void reportDetails(int vendorId, int productId, UUID uuid, String pkg,
                                              String property, String state, int status) {}
                });
                if (rc != 0) {
                    if (adbInsecure) {
                        Log.w(TAG, "Unable to get OEM subsystem status, maybe no OEM subsystem");
                    }
                }
            }
        };
        workHandler.post(task);
    }

    /**
     * Writes the status property. The result comes back through reportDetails, not reportInfo, and
     * is passed with its status code to handleOemSetResult.
     */
    private void setOemStatus(final int vendorId, final int productId, final UUID uuid,
                              final String pkg, final String status) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int rc = oemManager.setOemProperty(vendorId, productId, uuid,
                        modManagerBinder.asBinder(), pkg,
                        ModManagerService.this, OEM_SUBSYSTEM_STATUS_PROPERTY, status,
                            new ModStateCallback () {
                    @Override
                    public void reportInfo(int vendorId, int productId, UUID uuid, String pkg,
                                           String property, String state) {
                    }

                    @Override
                    public void reportEvent(int vendorId, int productId, UUID uuid, String pkg,
                                            int event) {
                    }

                    @Override
                    public void reportDetails(int vendorId, int productId, UUID uuid, String pkg,
                                              String property, String state, int status) {
                        handleOemSetResult(vendorId, productId, uuid, pkg, property, state,
                                status);
                    }
                });
                if (rc != 0) {
                    if (adbInsecure) {
                        Log.w(TAG, "Unable to set OEM subsystem status, maybe no OEM subsystem");
                    }
                }
            }
        };
        workHandler.post(task);
    }

    /**
     * The last step of the chain. It reads the version property and passes the reply to
     * logOemVersion, which only logs it.
     */
    private void queryOemVersion(final int vendorId, final int productId, final UUID uuid,
                                 final String pkg) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                int rc = oemManager.getOemProperty(vendorId, productId, uuid,
                    modManagerBinder.asBinder(), pkg,
                    ModManagerService.this, OEM_SUBSYSTEM_VERSION_PROPERTY,
                        new ModStateCallback() {
                    @Override
                    public void reportInfo(int vendorId, int productId, UUID uuid, String pkg,
                                           String property, String state) {
                        logOemVersion(vendorId, productId, uuid, pkg, property, state);
                    }

                    @Override
                    public void reportEvent(int vendorId, int productId, UUID uuid, String pkg,
                                            int status) {
                    }
                    @Override
                    public void reportDetails(int vendorId, int productId, UUID uuid, String pkg,
                                              String property, String state, int status) {
                    }
                });
                if (rc != 0) {
                    if (adbInsecure) {
                        Log.w(TAG, "Unable to get OEM subsystem status, maybe no OEM subsystem");
                    }
                }
            }
        };
        workHandler.post(task);
    }

    /**
     * Replies for any other property are ignored. Example: a status of in_updating leads to
     * setOemStatus with idle and, if that set returns 0, to the version query. idle or any other
     * status goes straight to the version query.
     */
    private void handleOemStatus(final int vendorId, final int productId, final UUID uuid,
                                 final String pkg, final String property, final String status) {
        if (!OEM_SUBSYSTEM_STATUS_PROPERTY.equals(property)) {
            return;
        }
        if (OEM_SUBSYSTEM_STATUS_IN_UPDATING.equals(status)) {
            if (adbInsecure) {
                Log.i(TAG, "Subsystem is in updating mode, try to switch");
            }
            setOemStatus(vendorId, productId, uuid, pkg, OEM_SUBSYSTEM_STATUS_IDLE);
        } else {
            queryOemVersion(vendorId, productId, uuid, pkg);
        }
    }

    /**
     * The version is queried only after a successful set (result 0). A failed set ends the chain
     * with a log line.
     */
    private void handleOemSetResult(final int vendorId, final int productId, final UUID uuid,
                                    final String pkg, final String property, final String status,
                                    final int result) {
        if (adbInsecure) {
            Log.i(TAG, "Subsystem status set result: " + result);
        }
        if (result == 0) {
            queryOemVersion(vendorId, productId, uuid, pkg);
        }
    }

    private void logOemVersion(final int vendorId, final int productId, final UUID uuid,
                               final String pkg, final String property, final String version) {
        if (adbInsecure) {
            Log.i(TAG, "Subsystem version : " + version);
        }
    }

    /**
     * Devices held by the hotplug tracker are ignored, and a device matching sys.mod.current is
     * treated as already announced. Otherwise the database, permission cache, battery monitor,
     * listeners, broadcasts, update manager and checkin log are updated in that order.
     */
    @Override
    public void onDeviceAttached(ModDevice mod) {
        if (hotplugManager.getTracker().isTracked(mod)) {
            return;
        }
        // The first 32 base64 characters decode to 24 bytes, read as a vendor int, a product int,
        // then the least and most significant UUID longs (4+4+8+8). A match means the service
        // restarted while the device stayed attached, so only battery monitoring restarts and no
        // attach is broadcast. An unreadable property arrives as the empty string and skips this
        // check.
        String syspropMod = getSystemProperty("sys.mod.current");
        if (!TextUtils.isEmpty(syspropMod)) {
            byte[] binMod = Base64.decode(syspropMod.substring(0, 32), Base64.DEFAULT);
            ByteBuffer bbuf = ByteBuffer.wrap(binMod);
            int vid = bbuf.getInt();
            int pid = bbuf.getInt();
            long leastBits = bbuf.getLong();
            long mostBits = bbuf.getLong();
            UUID uuid = new UUID(mostBits, leastBits);

            UUID modUID = mod.getUniqueId();
            if ((mod.getVendorId() == vid) && (mod.getProductId() == pid) &&
                    Utils.equals(uuid, modUID)) {
                if (adbInsecure) {
                    Log.i(TAG, "Not broadcasting attach since it's already attached, " +
                            "maybe our service just restarted? (" +
                            mod.toString() + ")");
                }
                batteryMonitor.queueStart(mod);
                return;
           }
        }

        updateModInfoInDb(mod); // sync record in db

        // sync protocol permission cache
        permissionManager.syncPermissions(mod.getVendorId(), mod.getProductId());
        batteryMonitor.queueStart(mod);

        // Listener fan-out shared by the callbacks below. Each listener whose int[] cookie shares
        // at least one protocol with the device's declared protocols is called, walking from the
        // last index down. A RemoteException from one listener is swallowed so the others still
        // hear the event. A device without declared protocols reaches no listener.
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                // beginBroadcast returns the count and must be paired with finishBroadcast. The
                // synchronized block keeps two callbacks from opening overlapping passes, which
                // RemoteCallbackList rejects with IllegalStateException.
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onDeviceHotplug(mod, true);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }

        // Passing true also sends the service-level attach through dispatchAttachDetach, and on
        // newer platform SDKs it updates the dock state.
        broadcastAttach(mod, true);
        otaManager.onModAttach(mod);
        checkinHelper.logAttach(mod);
    }

    /**
     * Service interfaces recognised by ModPolicy are never reported. Other interfaces go to the
     * matching listeners as interface up.
     */
    @Override
    public void onInterfaceAttached(ModDevice mod, ModDevice.Interface intf) {
        if (ModPolicy.isSvcInterface(intf)) {
            return;
        }
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onInterfaceUpDown(mod, intf, true);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }
    }

    /**
     * Policy connections are hidden from clients. For any other connection, the device's protocol
     * handler (if one exists) gets it first, the connection is stored in the database, and then
     * the matching listeners get a status change.
     */
    @Override
    public void onConnectionAdded(ModDevice mod, ModConnection conn) {
        if (ModPolicy.isPolicyConnection(conn)) {
            return;
        }
        notifyConnection(mod, conn, true);
        recordConnection(conn);
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onConnectionStatusChanged(mod, conn);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }
    }

    /**
     * Set and cleared both use onLinuxDeviceChanged and differ only in the boolean: true when a
     * delegation appears, false when it is cleared.
     */
    @Override
    public void onDelegationSet(ModDevice mod, ModInterfaceDelegation delegation) {
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onLinuxDeviceChanged(mod, delegation, true);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }
    }

    @Override
    public void onDelegationCleared(ModDevice mod, ModInterfaceDelegation delegation) {
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onLinuxDeviceChanged(mod, delegation, false);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }
    }

    /**
     * Mirrors onConnectionAdded without the database write. The protocol handler drops the
     * connection, then listeners get a status change that carries the lost connection.
     */
    @Override
    public void onConnectionLost(ModDevice mod, ModConnection conn) {
        if (ModPolicy.isPolicyConnection(conn)) {
            return;
        }
        notifyConnection(mod, conn, false);
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onConnectionStatusChanged(mod, conn);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }
    }

    /**
     * Uses the same filtering as onInterfaceAttached but reports the interface as down.
     */
    @Override
    public void onInterfaceDetached(ModDevice mod, ModDevice.Interface intf) {
        if (ModPolicy.isSvcInterface(intf)) {
            return;
        }
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onInterfaceUpDown(mod, intf, false);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }
    }

    /**
     * Devices held by the tracker are only removed from it and produce no events. For other
     * devices, the database records the detach and battery monitoring stops before listeners and
     * broadcasts are told.
     */
    @Override
    public void onDeviceDetached(ModDevice mod) {
        if (hotplugManager.getTracker().isTracked(mod)) {
            hotplugManager.getTracker().removeDevice(mod);
            return;
        }
        removeModInfoFromDb(mod);
        batteryMonitor.queueStop(mod);
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                // The permission manager's cached device id is cleared inside the listener lock,
                // and only for devices that declared protocols.
                permissionManager.clearModId();
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onDeviceHotplug(mod, false);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }
        // broadcastModDetach sends both the service-level detach and MOD_DETACH. The update
        // manager takes ids in product, vendor, uid order, and the checkin uses flag 0 where
        // midnightCheckins uses 1.
        broadcastModDetach(mod);
        otaManager.onModDetach(mod.getProductId(), mod.getVendorId(), mod.getUniqueId());
        checkinHelper.logDetach(mod, 0);
    }

    /**
     * Sends only the service-level detach through broadcastDetach, with no listener, database or
     * MOD_DETACH work. Tracked devices are again just dropped from the tracker.
     */
    @Override
    public void onDeviceRemoved(ModDevice mod) {
        if (hotplugManager.getTracker().isTracked(mod)) {
            hotplugManager.getTracker().removeDevice(mod);
            return;
        }
        broadcastDetach(mod);
    }

    /**
     * State changes on an existing connection go to listeners only. Protocol handlers and the
     * database are not touched.
     */
    @Override
    public void onConnectionChanged(ModDevice mod, ModConnection conn) {
        if (ModPolicy.isPolicyConnection(conn)) {
            return;
        }
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onConnectionStatusChanged(mod, conn);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }
    }

    /**
     * Dispatches on messageType. 0 broadcasts and logs an attach failure, 1 logs a flash failure
     * with its versions, and 2 logs a firmware update with its versions. 3 forwards an interface
     * change with args[0] as the device and args[1] as the interface, marked disabled. Other types
     * are ignored.
     */
    @Override
    public void onProtocolMessage(int vid, int pid, UUID uuid, int messageType, int code,
            String message, Object... args) {
        switch (messageType) {
        case 0: {
            // A null uuid is replaced here, so broadcastAttachFailed can wrap it in a ParcelUuid
            // and the checkin can call toString on it.
            UUID modUuid = (uuid == null) ? nullUuid : uuid;
            broadcastAttachFailed(vid, pid, modUuid, code, message);
            checkinHelper.onFirmwareEvent(vid, pid, modUuid, code, message);
            checkinHelper.logAttachFailure(vid, pid, modUuid.toString(),
                    hotplugManager.getFlasher().getFirmwareName(vid, pid), code, message);
            break;
        }

        case 1:
            // The failure is written to checkin only when vid and pid are not -1 and uuid is not
            // the nullUuid instance, compared by reference. onFirmwareEvent runs in every case.
            // applyFirmwareUpdate and performFirmwareUpdate pass the old and new versions as
            // args[0] and args[1].
            if (vid != -1 && pid != -1 && uuid != nullUuid) {
                String curVersion = null;
                String newVersion = null;
                // Missing or null version args do not stop the log, because each version falls
                // back to null separately. Example: args of length 1 holding a value keep
                // curVersion and set newVersion to null.
                if (args.length < 2 || args[0] == null || args[1] == null) {
                    if (adbInsecure) {
                        Log.e(TAG, "Flash failed, but version is unknown " +
                            vid + "," + pid + "," + code);
                    }
                    curVersion = (args.length > 0 && args[0] != null) ? args[0].toString() : null;
                    newVersion = (args.length > 1 && args[1] != null) ? args[1].toString() : null;
                } else {
                    curVersion = args[0].toString();
                    newVersion = args[1].toString();
                }
                checkinHelper.logFirmwareUpdate(vid, pid, 7, code, uuid.toString(), curVersion, newVersion);
                checkinHelper.logFlashFailure(vid, pid, uuid.toString(), 7, code, message, curVersion, newVersion);
            }
            checkinHelper.onFirmwareEvent(vid, pid, uuid, code, message);
            break;

        case 2: {
            String curVersion = null;
            String newVersion = null;
            // Uses the same version fallback as type 1. Type 2 has no vid/pid or uuid guard, so
            // uuid must be non-null here because toString is called on it.
            if (args.length < 2 || args[0] == null || args[1] == null) {
                curVersion = (args.length > 0 && args[0] != null) ? args[0].toString() : null;
                newVersion = (args.length > 1 && args[1] != null) ? args[1].toString() : null;
            } else {
                curVersion = args[0].toString();
                newVersion = args[1].toString();
            }
            checkinHelper.logFirmwareUpdate(vid, pid, 6, 0, uuid.toString(), curVersion, newVersion);
            break;
        }

        case 3:
            // The casts assume args[0] is a ModDevice and args[1] is a ModDevice.Interface. Any
            // other payload throws ClassCastException.
            onInterfaceChanged((ModDevice) args[0], (ModDevice.Interface) args[1], false);
            break;

        default:
            break;
        }
    }

    /**
     * When sys.mod.factory is "1", no firmware request is broadcast. Otherwise the device is kept
     * as currentMod so listMods can still return it, and an ordered broadcast with no result
     * receiver goes to MOD_ACCESS_INFO holders.
     */
    @Override
    public void onFirmwareRequested(ModDevice mod) {
        String factoryMode = SystemPropertiesCompat.get("sys.mod.factory", "0");
        if ("1".equals(factoryMode)) {
            if (adbInsecure) {
                Log.i(TAG, "Factory mode, not sending ACTION_MOD_REQUEST_FIRMWARE");
            }
            return;
        }
        currentMod = mod;
        if (adbInsecure) {
            Log.i(TAG, "Broadcasting ACTION_MOD_REQUEST_FIRMWARE");
        }
        Intent intent = new Intent(ACTION_MOD_REQUEST_FIRMWARE);
        intent.putExtra(EXTRA_SERVICE_MOD, mod);
        sendOrderedBroadcastAsUser(intent, UserHandleCompat.current(), MOD_ACCESS_INFO,
                null, null, 0, null, null);
    }

    /**
     * Releases any listMods call waiting on coldBootLock. The flag is set before notifyAll, so a
     * waiter that wakes sees it. When no device is present, a forced-detach checkin is logged.
     */
    @Override
    public void onReady(boolean present) {
        synchronized (coldBootLock) {
            coldBootComplete = true;
            coldBootLock.notifyAll();
        }
        if (!present) {
            if (adbInsecure) {
                Log.i(TAG, "No MOD presents in the device now");
            }
            checkinHelper.logForcedDetach();
        }
    }

    /**
     * The OEM status request is only queued on workHandler, so it does not delay the listener
     * calls. Matching listeners get onEnumerationDoneD, and the enumeration-done broadcast is sent
     * last.
     */
    @Override
    public void onDeviceEnumerated(ModDevice mod) {
        requestOemStatus(mod); // reset OEM subsystem by setting it to idle as well

        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onEnumerationDoneD(mod);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }

        broadcastEnumerationDone(mod);
    }

    /**
     * Also reached from onProtocolMessage type 3 with isEnable false. It reports per-interface
     * enumeration state through onEnumerationDoneI.
     */
    @Override
    public void onInterfaceChanged(ModDevice mod, ModDevice.Interface intf, boolean isEnable) {
        if (ModPolicy.isSvcInterface(intf)) {
            return;
        }
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onEnumerationDoneI(mod, intf, isEnable);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }
    }

    /**
     * Creates service handlers for the protocols a device reports.
     */
    @Override
    public void onProtocolsReceived(int vid, int pid, UUID uuid,
                                  List<ModProtocol.Protocol> protocols) {
        registerProtocolHandlers(vid, pid, uuid, protocols);
    }

    @Override
    public void onProtocolsUpdated(int vid, int pid, UUID uuid,
                                   List<ModProtocol.Protocol> protocols) {
    }

    /**
     * Forwards a device protocol event to the handler registered for that device and protocol. The
     * map is read under the lock, but the handler is called outside it, so a slow handler does not
     * hold up other callbacks.
     */
    @Override
    public void onProtocolEvent(ModDevice mod, ModProtocol.Protocol protocol,
                                String desc, String prop) {
        DeviceProtocolKey key = DeviceProtocolKey.forDevice(mod, protocol);
        ModServiceClient client;
        synchronized (this) {
            client = protocolHandlers.get(key);
        }
        if (client == null) {
            return;
        }
        client.onModEvent(mod, desc, prop);
    }

    /**
     * Source 0 sends MOD_EVENT to MOD_INTERNAL holders, and event 1 from that source also clears
     * currentMod. Source 1 sends MOD_ERROR to MOD_ACCESS_INFO holders. Other sources are ignored.
     */
    @Override
    public void onStatusChanged(int source, int event) {
        if (source == 0) {
            if (event == 1) {
                currentMod = null;
            }
            Intent intent = new Intent(ACTION_MOD_EVENT);
            intent.putExtra(EXTRA_MOD_EVENT, event);
            sendBroadcastAsUser(intent, UserHandleCompat.current(), MOD_INTERNAL);
        } else if (source == 1) {
            Intent intent = new Intent(ACTION_MOD_ERROR);
            intent.putExtra(EXTRA_MOD_ERROR, event);
            sendBroadcastAsUser(intent, UserHandleCompat.current(), MOD_ACCESS_INFO);
        }
    }

    /**
     * Only bundle id 2 is handled. Its usb and type ints are copied into a USB conflict broadcast,
     * and Bundle.getInt returns 0 for a missing key.
     */
    @Override
    public void onBundleReceived(int bundleId, Bundle message) {
        if (bundleId == 2) {
            Intent intent = new Intent(ACTION_MOD_USB_CONFLICT_DETECTED);
            intent.putExtra(KEY_USB_STATUS, message.getInt(KEY_USB_STATUS));
            intent.putExtra(EXTRA_SERVICE_TYPE, message.getInt(EXTRA_SERVICE_TYPE));
            sendBroadcastAsUser(intent, UserHandleCompat.current(), MOD_ACCESS_INFO);
        }
    }

    /**
     * Recovery and comm-reset reports only feed the checkin log.
     */
    @Override
    public void onRecoverySuccess(int retries, int vid,
                                int pid, String uid, String fwVersion) {
        checkinHelper.logRetryAttachFailure(retries, vid, pid, uid, fwVersion);
    }

    @Override
    public void onRecoveryFailure() {
        checkinHelper.logRecoveryFailure();
    }

    @Override
    public void onCommReset(int retries, int interfaceId,
                             int vid, int pid, String uid, String fwVersion) {
        checkinHelper.logCommReset(retries, interfaceId, vid, pid, uid, fwVersion);
    }

    /**
     * Capability changes go to the matching listeners and then to a broadcast that carries the
     * device, for MOD_ACCESS_INFO holders.
     */
    @Override
    public void onCapabilityChanged(ModDevice mod) {
        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
        if (protocols != null) {
            synchronized (this) {
                int listeners = broadcastListeners.beginBroadcast();
                while (listeners > 0) {
                    listeners--;
                    IModListener listener = broadcastListeners.getBroadcastItem(listeners);
                    if (ModManager.intersectProtocol(protocols, (int[])
                            broadcastListeners.getBroadcastCookie(listeners))) {
                        try {
                            listener.onCapabilityChanged(mod);
                        } catch (RemoteException e) {
                        }
                    }
                }
                broadcastListeners.finishBroadcast();
            }
        }
        Intent intent = new Intent(ACTION_MOR_CAPABILITY_CHANGED);
        intent.putExtra(EXTRA_SERVICE_MOD, mod);
        sendBroadcastAsUser(intent, UserHandleCompat.current(), MOD_ACCESS_INFO);
    }

    /**
     * The binder handed to apps. Most calls delegate to service methods. Calls that change
     * firmware, power, USB or OTA state enforce MOD_INTERNAL first and throw SecurityException for
     * callers without it.
     */
    private class ModManagerBinder extends IModManager.Stub {
        /**
         * A non-null key adds protocols for a listener and merges them with any key already
         * registered for the same binder, while a null key unregisters the listener. Example: a
         * listener registered with {1,2} that registers {2,3} ends up with one entry keyed by
         * {1,2,3}. It returns true except when called during a broadcast pass.
         */
        @Override
        public boolean registerModListener(IModListener listener, int[] key) {
            IModListener altListener = null;
            int[] newKey = null;

            synchronized (ModManagerService.this) {
                if (key != null) {
                    // try to see if we have an old entry
                    try {
                        // Scanning needs a broadcast pass. If a listener callback calls this on
                        // the same thread, the reentrant lock lets it in, beginBroadcast throws
                        // IllegalStateException because a pass is already open, and false is
                        // returned.
                        int listeners = broadcastListeners.beginBroadcast();
                        while (listeners > 0) {
                            listeners--;
                            altListener = broadcastListeners.getBroadcastItem(listeners);
                            // Listeners are matched by their binder, which is also the key
                            // RemoteCallbackList uses.
                            if (altListener.asBinder() == listener.asBinder()) {
                                ArraySet<Integer> protocols = new ArraySet<>();
                                int[] oldKey = (int[]) broadcastListeners.getBroadcastCookie(listeners);
                                for (int protocol : oldKey) {
                                    protocols.add(protocol);
                                }
                                for (int protocol : key) {
                                    protocols.add(protocol);
                                }
                                newKey = new int[protocols.size()];
                                int i = 0;
                                for (int protocol : protocols) {
                                    newKey[i++] = protocol;
                                }
                                break;
                            }
                        }
                        broadcastListeners.finishBroadcast();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "register listener from listener callback is not allowed");
                        return false;
                    }
                    // With a merged key, the old entry is dropped and the listener is registered
                    // again under the union. Otherwise the key given by the caller is used as it
                    // is.
                    if (newKey != null) {
                        broadcastListeners.unregister(listener);
                        key = newKey;
                    }
                    broadcastListeners.register(listener, key);
                } else {
                    broadcastListeners.unregister(listener);
                }
                return true;
            }
        }

        /**
         * Can return null while device setup is incomplete; see listMods.
         */
        @Override
        public List<ModDevice> getModList(int[] key, boolean enabled) {
            return listMods(key, enabled);
        }

        @Override
        public IModAuthenticator getAuthenticator() {
            ModManagerService.this.enforceCallingOrSelfPermission(MOD_INTERNAL,
                    "Get Mod authenticator requires permission " + MOD_INTERNAL);
            return null;
        }
        /**
         * MOD_ACCESS_INFO is enforced inside getDeviceConnections.
         */
        @Override
        public List<ModConnection> getConnectionsByDevice(ModDevice mod) {
            return getDeviceConnections(mod);
        }

        /**
         * Starts the consent flow and returns 0 as soon as the request is broadcast. Failures
         * arrive later as a firmware-done broadcast.
         */
        @Override
        public int requestUpdateFirmware(ModDevice mod, List<Uri> uris) throws RemoteException {
            return requestFirmwareUpdate(mod, uris);
        }

        /**
         * The OTA calls take ids as pid, vid and a uid string. UUID.fromString throws
         * IllegalArgumentException for a malformed uid after the permission check has passed.
         */
        @Override
        public void checkForModFirmwareUpdates(int pid, int vid, String uid, boolean
                                                userTriggered) throws RemoteException {
            enforceCallingOrSelfPermission(MOD_INTERNAL,
                                            "OTA Update Checks requires permission " +
                                            MOD_INTERNAL);
            otaManager.checkModFirmwareUpdates(pid, vid, UUID.fromString(uid),
                                                    userTriggered);
        }

        @Override
        public void downloadModFirmware(int pid, int vid, String uid,
                                        boolean wifiOnly) throws RemoteException {
            enforceCallingOrSelfPermission(MOD_INTERNAL,
                                            "OTA download requires permission " +
                                            MOD_INTERNAL);
            otaManager.downloadFirmware(pid, vid, UUID.fromString(uid), wifiOnly);
        }

        @Override
        public void cancelModFirmwareUpdate(int pid, int vid, String uid)
                                                throws RemoteException {
            enforceCallingOrSelfPermission(MOD_INTERNAL,
                                                "OTA Update cancel requires permission " +
                                                MOD_INTERNAL);
            otaManager.cancelFirmwareUpdate(pid, vid, UUID.fromString(uid));
        }

        @Override
        public int getDownloadPercent(int pid, int vid, String uid) throws RemoteException {
            enforceCallingOrSelfPermission(MOD_INTERNAL,
                                            "OTA Update Info requires permission " +
                                            MOD_INTERNAL);
            return otaManager.getDownloadProgress(pid, vid, UUID.fromString(uid));
        }

        @Override
        public int installOtaPackage(ModDevice mod, Uri otaPackage,
                                     boolean installFromBackup) throws RemoteException {
            enforceCallingOrSelfPermission(MOD_INTERNAL,
                                        "OTA Update Info requires permission " +
                                        MOD_INTERNAL);
            return otaManager.startInstall(mod, otaPackage, installFromBackup);
        }

        @Override
        public void changeDownloadPreference(int pid, int vid, String uid,
                                            boolean wifiOnly) throws RemoteException {
            enforceCallingOrSelfPermission(MOD_INTERNAL,
                                        "OTA Update Info requires permission " +
                                        MOD_INTERNAL);
            otaManager.changeDownloadPreference(pid, vid, UUID.fromString(uid), wifiOnly);
        }

        /**
         * True only if every package sharing the uid targets M (API 23) or later. A lookup failure
         * or any package below M gives false, while a uid with no packages gives true. Example: a
         * shared uid whose packages target 23 and 22 is refused.
         */
        private boolean targetsSdk23OrLater(int uid) {
            PackageManager pm = getPackageManager();
            try {
                String[] packages = pm.getPackagesForUid(uid);
                if (packages != null) {
                    for (String pkg : packages) {
                        ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                        if (info == null ||
                                info.targetSdkVersion < Build.VERSION_CODES.M) {
                            return false;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            return true;
        }

        /**
         * Raw delegations need RAW_PROTOCOL and an M-or-later target instead of MOD_INTERNAL. The
         * delegation's sys path must map to a known device, the caller's uid is recorded for that
         * device's vendor and product, and the delegation must be in the hotplug manager's list
         * before its dev path is opened with the caller's flags. A missing file is logged and
         * gives null.
         */
        @Override
        public ParcelFileDescriptor openModInterface(ModInterfaceDelegation delegation, int flags)
                throws RemoteException {
            if (delegation == null) {
                return null;
            }
            String perm = MOD_INTERNAL;
            if (isRawProtocol(delegation)) {
                perm = RAW_PROTOCOL;
                if (!targetsSdk23OrLater(Binder.getCallingUid())) {
                    throw new IllegalStateException(
                            "Target SDK version is too low: Expected: " + Build.VERSION_CODES.M);
                }
            }

            // Calls from our own process skip the permission check
            if (Binder.getCallingPid() != Process.myPid()) {
                enforceCallingOrSelfPermission(perm,
                        "Open Mod interface requires permission " + perm);
            }
            ModDevice mod = hotplugManager.findDeviceBySysPath(delegation.getSysPath());
            if (delegation == null || mod == null) {
                return null;
            }

            // The caller's uid is read before clearCallingIdentity, because afterwards
            // getCallingUid would return this process's uid.
            int caller = Binder.getCallingUid();
            Binder.clearCallingIdentity();
            permissionManager.registerUidPermission(perm, mod.getVendorId(),
                    mod.getProductId(), caller);

            List<ModInterfaceDelegation> delegations = hotplugManager.getDelegations();
            // The delegation list is shared with the hotplug manager, so membership is checked
            // while holding its monitor.
            synchronized (hotplugManager) {
                // Sanity check
                if (!delegations.contains(delegation)) {
                    throw new SecurityException("Trying to open an unknown Mod interface");
                }
            }
            try {
                ParcelFileDescriptor pfd = ParcelFileDescriptor
                    .open(new File(delegation.getDevPath()), flags);
                return pfd;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Cannot Open " + delegation.getDevPath());
            }

            return null;
        }

        /**
         * Returns delegations of the requested protocol whose sys path starts with the device's
         * sys path, meaning interfaces under that device. A null device gives an empty list. The
         * list is collected while holding the hotplug manager's monitor.
         */
        @Override
        public List<ModInterfaceDelegation>
        getModInterfaceDelegationsByProtocol(ModDevice mod,
                int protocolVal) throws RemoteException {
            ModProtocol.Protocol protocol = ModProtocol.Protocol.toProtocol(protocolVal);
            List<ModInterfaceDelegation> delegations = new ArrayList<>();
            synchronized (hotplugManager) {
                for (ModInterfaceDelegation delegation: hotplugManager.getDelegations()) {
                    if (mod == null || protocol != delegation.getProtocol()) {
                        continue;
                    }
                    String path = delegation.getSysPath();
                    if (path.startsWith(mod.getSysPath())) {
                        delegations.add(delegation);
                    }
                }
            }
            return delegations;
        }

        /**
         * Class managers are the protocol handler binders; see getProtocolBinder.
         */
        @Override
        public IBinder getClassManager(ModDevice device, int classId) {
            return getProtocolBinder(device, classId);
        }

        /**
         * If the device has no package, some package of the calling uid must hold MOD_INTERNAL. If
         * it has one, the calling uid must own that exact package. Failed checks return false
         * instead of throwing.
         */
        @Override
        public boolean initSetupComplete(ModDevice mod) throws RemoteException {
            if (mod == null) {
                return false;
            }
            PackageManager pm = getPackageManager();
            String modPkg = mod.getPackage();
            boolean allowed = false;
            if (modPkg == null) {
                // Without a MOD package, only callers holding MOD_INTERNAL may complete setup.
                String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
                if (packages != null) {
                    for (String pkg : packages) {
                        if (pm.checkPermission(MOD_INTERNAL, pkg)
                                == PackageManager.PERMISSION_GRANTED) {
                            allowed = true;
                            break;
                        }
                    }
                }
            } else {
                String[] packages = pm.getPackagesForUid(Binder.getCallingUid());
                if (packages != null) {
                    for (String pkg : packages) {
                        if (pkg.equals(modPkg)) {
                            allowed = true;
                            break;
                        }
                    }
                }
            }
            if (!allowed) {
                return false;
            }

            String where = "vid=? and pid=? and uid=?";
            String[] str_args = new String[]{
                Integer.toString(mod.getVendorId()),
                Integer.toString(mod.getProductId()),
                mod.getUniqueId().toString()
            };
            ContentValues values = new ContentValues();
            values.put(KEY_SETUP_COMPLETE, true);
            ContentResolver resolver = getContentResolver();
            // The update runs with the service's own identity, so the provider's permission checks
            // see this process rather than the app. The row count shows whether a matching vid,
            // pid and uid row existed.
            long id = Binder.clearCallingIdentity();
            try {
                int cnt = resolver
                    .update(ModContract.CONTENT_URI_MOD, values, where, str_args);
                return (cnt > 0);
            } finally {
                Binder.restoreCallingIdentity(id);
            }
        }

        /**
         * writeCurrentLimit accepts only limits 0 and 1 and returns false for anything else.
         */
        @Override
        public boolean setCurrentLimit(ModDevice mod,int limit) throws RemoteException {
            enforceCallingOrSelfPermission(MOD_INTERNAL,
                    "Set current limit of mod requires permission " + MOD_INTERNAL);
            return writeCurrentLimit(mod, limit);
        }

        /**
         * Only values 0 and 1 reach the file write; other values return false.
         */
        @Override
        public boolean setUsbPriority(int value) {
            enforceCallingOrSelfPermission(MOD_INTERNAL,
                    "Set USB priority requires permission " + MOD_INTERNAL);
            return setUsbPriorityPath(value);
        }

        @Override
        public void reset(ModDevice mod) throws RemoteException {
            enforceCallingOrSelfPermission(MOD_INTERNAL,
                    "Reset Mod requires permission " + MOD_INTERNAL);
            resetMod(mod);
        }

        /**
         * Returns null when ProtocolConfig lists no protocols.
         */
        @Override
        public int[] getSupportedProtocols() throws RemoteException {
            return getSupportedProtocolIds();
        }

        @Override
        public boolean isProtocolSupported(int protocolNum) throws RemoteException {
            ModProtocol.Protocol protocol = ModProtocol.Protocol.toProtocol(protocolNum);
            return supportsProtocol(protocol);
        }
    }

    /**
     * Handles dump requests on its own thread, started on first use, so that the listMods wait and
     * the OEM request never block the main thread. A request ends in an OEM_DUMP_RESULT broadcast
     * carrying a code, plus the log text on success.
     */
    private class OemDumpReceiver extends BroadcastReceiver {
        private HandlerThread dumpThread;
        private Handler dumpHandler;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_OEM_DUMP_REQUEST.equals(intent.getAction())) {
                // The thread and handler are created on the first request and reused afterwards.
                // onReceive runs on the main thread, so this check needs no lock.
                if (dumpThread == null) {
                    dumpThread = new HandlerThread("Dump Thread");
                    dumpThread.start();
                    dumpHandler = new DumpHandler(dumpThread.getLooper());
                }
                dumpHandler.obtainMessage(0, 0, 0, intent).sendToTarget();
            }
        }

        /**
         * Only the first device from listMods with bringup false is queried. No device gives
         * ENOENT, a pending flash gives EBUSY, and a failed request gives its return code. A logs
         * reply goes to sendDumpResult with code 0.
         */
        private void handleDumpRequest(Intent intent) {
            List<ModDevice> mods = listMods(new int[]{256}, false);
            if (mods != null && mods.size() != 0) {
                ModDevice mod = mods.get(0);
                int vendorId = mod.getVendorId();
                int productId = mod.getProductId();
                UUID uuid = mod.getUniqueId();
                String pkg = mod.getPackage();
                if (hotplugManager.getFlasher().isFlashPending(vendorId, productId, uuid)) {
                    sendDumpResult(null, OsConstants.EBUSY);
                } else {
                    int rc = oemManager.getOemProperty(vendorId, productId, uuid,
                            modManagerBinder.asBinder(), pkg, ModManagerService.this,
                            OEM_SUBSYSTEM_FAILURE_LOGS_PROPERTY, new ModStateCallback() {
                        @Override
                        public void reportEvent(int vendorId, int productId, UUID uuid, String pkg,
                                                int status) {
                        }

                        @Override
                        public void reportInfo(int vendorId, int productId, UUID uuid, String pkg,
                                               String property, String state) {
                            if (OEM_SUBSYSTEM_FAILURE_LOGS_PROPERTY.equals(property)) {
                                sendDumpResult(state, 0);
                            }
                        }

                        @Override
                        public void reportDetails(int vendorId, int productId, UUID uuid, String pkg,
                                                  String property, String state, int status) {
                        }
                    });
                    if (rc != 0) {
                        if (adbInsecure) {
                            Log.w(TAG, "Unable to get OEM subsystem logs, maybe no OEM subsystem");
                        }
                        sendDumpResult(null, rc);
                    }
                }
            } else {
                sendDumpResult(null, OsConstants.ENOENT);
            }
        }

        /**
         * A code of 0 can still become an error, and the text is attached only when the final code
         * is 0. Example: a reply of "12" gives code 12 and no text. A reply of "timeout" does not
         * parse, so it keeps code 0 and is sent under the reason key. A null reply also fails to
         * parse.
         */
        private void sendDumpResult(String logs, int code) {
            Intent intent = new Intent(ACTION_OEM_DUMP_RESULT);
            if (code == 0) {
                // A numeric reply is an error code, anything else is the log text
                try {
                    code = Integer.parseInt(logs);
                } catch (NumberFormatException e) {
                }
                if (code == 0) {
                    intent.putExtra(AUTH_FAILED_EVENT_REASON, logs);
                }
            }
            intent.putExtra(EXTRA_MOD_SERVICE_CODE, code);
            sendBroadcastAsUser(intent, UserHandleCompat.current(), MOD_INTERNAL);
        }

        private class DumpHandler extends Handler {
            DumpHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        handleDumpRequest((Intent) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Lists devices whose declared protocols intersect key. Before device setup is complete it
     * returns null at once. If onReady has not run yet, the caller blocks for up to
     * coldBootTimeout ms and then continues anyway. bringup true keeps only devices behind an
     * enabled, non-policy connection. false takes every known device and appends currentMod.
     * Tracked devices are left out of both scans.
     */
    public List<ModDevice> listMods(int[] key, boolean bringup) {
        synchronized (coldBootLock) {
            if (!coldBootComplete) {
                // The default of 0 means a missing setting is treated as setup not done.
                if (Settings.Secure.getInt(getContentResolver(), "user_setup_complete", 0) == 0) {
                    Log.e(TAG, "Device setup hasn't been done");
                    return null;
                }

                if (adbInsecure) {
                    Log.w(TAG, "Waiting for cold boot");
                }
                try {
                    // wait releases coldBootLock while sleeping, so onReady can take it and
                    // notify. A timeout of 0 would block until notified. Interrupts and spurious
                    // wakeups just end the wait, and the flag is checked again only for logging.
                    coldBootLock.wait(coldBootTimeout);
                } catch (IllegalArgumentException | IllegalMonitorStateException
                        | InterruptedException e) {
                }
                if (!coldBootComplete) {
                    if (adbInsecure) {
                        Log.e(TAG, "Cold boot is still not done");
                    }
                }
            }
        }
        List<ModDevice> devices = hotplugManager.getDevices();
        List<ModDevice> chosenDevices = new ArrayList<>();

        if (bringup) {
            List<ModConnection> conns = hotplugManager.getConnections();
            // With no connections at all, the bringup scan returns an empty list, not null.
            if (conns == null || conns.size() <= 0) {
                return chosenDevices;
            }
            // The connection list is walked while holding the hotplug manager's monitor.
            // findDeviceForInterface maps each enabled connection back to its device, and the
            // contains check adds a device with several enabled connections only once.
            synchronized (hotplugManager) {
                for (ModConnection conn : conns) {
                    if (ModPolicy.isPolicyConnection(conn)) {
                        continue;
                    }
                    if (conn.getState() == ModConnection.State.ENABLED) {
                        ModDevice mod = hotplugManager.findDeviceForInterface(conn.getInterface());
                        if (hotplugManager.getTracker().isTracked(mod)) {
                            continue;
                        }
                        if (chosenDevices.contains(mod)) {
                            continue;
                        }
                        ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
                        if (!ModManager.intersectProtocol(protocols, key)) {
                            continue;
                        }
                        chosenDevices.add(mod);
                    }
                }
                return chosenDevices;
            }
        } else {
            for (ModDevice mod : devices) {
                if (hotplugManager.getTracker().isTracked(mod)) {
                    continue;
                }
                if (chosenDevices.contains(mod)) {
                    continue;
                }
                ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(mod);
                if (!ModManager.intersectProtocol(protocols, key)) {
                    continue;
                }
                chosenDevices.add(mod);
            }
            // currentMod is appended after the scan when its protocols match the key.
            if (currentMod != null) {
                ArraySet<Integer> protocols = ModManager.getDeclaredProtocols(currentMod);
                if (ModManager.intersectProtocol(protocols, key)) {
                    chosenDevices.add(currentMod);
                }
            }
            return chosenDevices;
        }
    }

    /**
     * Forwards a connection change to the handler keyed by the device and the connection's
     * protocol. The map is read under the lock and the handler is called outside it. If no handler
     * exists for that protocol, nothing happens.
     */
    private void notifyConnection(ModDevice mod, ModConnection conn, boolean attach) {
        DeviceProtocolKey key = DeviceProtocolKey.forDevice(mod, conn.getProtocol().getProtocol());
        ModServiceClient client;
        synchronized (this) {
            client = protocolHandlers.get(key);
        }
        if (client == null) {
            return;
        }
        if (attach) {
            client.addConnection(mod, conn);
        } else {
            client.removeConnection(mod, conn);
        }
    }

    /**
     * Requires MOD_ACCESS_INFO. Returns the non-policy connections whose interface belongs to mod,
     * in the hotplug manager's order. A null mod or an empty connection list gives an empty list,
     * not null.
     */
    public List<ModConnection> getDeviceConnections(ModDevice mod) {
        enforceCallingOrSelfPermission(MOD_ACCESS_INFO,
            "Get default Mod package requires permission " + MOD_ACCESS_INFO);
        List<ModConnection> conns = hotplugManager.getConnections();
        List<ModConnection> chosenConns = new ArrayList<>();

        if (conns != null && conns.size() > 0) {
            synchronized (hotplugManager) {
                for (ModConnection conn : conns) {
                    if (ModPolicy.isPolicyConnection(conn)) {
                        continue;
                    }
                    if (mod != null && mod.equals(hotplugManager
                            .findDeviceForInterface(conn.getInterface()))) {
                        chosenConns.add(conn);
                    }
                }
            }
        }
        return chosenConns;
    }

    /**
     * Returns null when the device is null, the protocol number maps to INVALID, listMods with
     * bringup does not currently list the device for that protocol, or no handler exists. The
     * listMods call may block for the cold boot wait.
     */
    public IBinder getProtocolBinder(ModDevice device, int protocol) {
        if (device == null) {
            return null;
        }
        ModProtocol.Protocol protocolEnum = ModProtocol.Protocol.toProtocol(protocol);
        if (protocolEnum == ModProtocol.Protocol.INVALID) {
            return null;
        }

        List<ModDevice> mods = listMods(new int[]{protocol}, true);
        if (mods == null || !mods.contains(device)) {
            if (adbInsecure) {
                Log.w(TAG, "Unable to find the device " + device);
            }
            return null;
        }

        DeviceProtocolKey key;
        ModServiceClient client;
        synchronized (this) {
            key = DeviceProtocolKey.forDevice(device, protocolEnum);
            client = protocolHandlers.get(key);
        }
        return client == null ? null : client.getBinder();
    }

    /**
     * Key for protocolHandlers built from vendor id, product id, unique id and protocol. equals
     * compares all four, using Utils.equals for the uuid and identity for the protocol enum.
     */
    private static class DeviceProtocolKey {
        private int vendorId;
        private int productId;
        private UUID uniqueId;
        private ModProtocol.Protocol protocol;

        private DeviceProtocolKey(int vendorId, int productId,
                                UUID uniqueId, ModProtocol.Protocol claz) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.uniqueId = uniqueId;
            this.protocol = claz;
        }

        static DeviceProtocolKey forDevice(ModDevice device,
                                           ModProtocol.Protocol claz) {
            return new DeviceProtocolKey(device.getVendorId(),
                    device.getProductId(), device.getUniqueId(), claz);

        }
        static DeviceProtocolKey create(int vendorId, int productId,
                                     UUID uniqueId, ModProtocol.Protocol claz) {
            return new DeviceProtocolKey(vendorId, productId, uniqueId, claz);
        }

        /**
         * Folds the four fields with multiplier 31, and null fields add 0. Example: productId 2,
         * vendorId 3 and a null uuid and protocol give 2, then 2*31+3=65, then 65*31=2015, then
         * 2015*31=62465.
         */
        @Override
        public int hashCode() {
            int hash = productId;
            hash = hash * 31 + vendorId;
            hash *= 31;
            hash += (uniqueId == null ? 0 : uniqueId.hashCode());
            hash *= 31;
            hash += (protocol == null ? 0 : protocol.hashCode());
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof DeviceProtocolKey)) {
                return false;
            }
            DeviceProtocolKey peer = (DeviceProtocolKey) o;
            if (vendorId == peer.vendorId && productId == peer.productId &&
                    Utils.equals(uniqueId, peer.uniqueId) &&
                    protocol == peer.protocol) {
                return true;
            }
            return false;
        }
    }

    /**
     * Creates at most one handler per device and protocol and skips keys already present, so a
     * repeated report adds nothing. LIGHTS, MODS_DISPLAY and CAMERA_EXT get their own handler
     * types, and protocols outside the switch get none. BATTERY and PTP share one BatteryHandler,
     * because each looks up the other's key first and reuses what it finds.
     */
    private void registerProtocolHandlers(int vendorId, int productId,
                       UUID uniqueId, List<ModProtocol.Protocol> protocols) {
        ModProtocol.Protocol protocol;

        if (protocols == null) {
            if (adbInsecure) {
                Log.e(TAG, "Protocols shouldn't be null");
            }
            return;
        }

        synchronized (this) {
            for (ModProtocol.Protocol lprotocol : protocols) {
                protocol = lprotocol;
                DeviceProtocolKey key = DeviceProtocolKey.create(vendorId,
                                    productId, uniqueId, protocol);
                ModServiceClient handler = protocolHandlers.get(key);
                if (handler != null) {
                    continue;
                }
                switch (protocol) {
                    case LIGHTS: {
                        handler = new BacklightHandler(this);
                        protocolHandlers.put(key, handler);
                        break;
                    }
                    // Example: for a report of [BATTERY, PTP], BATTERY finds no PTP entry and
                    // stores a new BatteryHandler H under its own key. PTP then finds H under
                    // BATTERY and stores the same H under PTP. In the reverse order the roles
                    // swap.
                    case PTP: {
                        key = DeviceProtocolKey.create(vendorId,
                            productId, uniqueId, ModProtocol.Protocol.BATTERY);
                        handler = protocolHandlers.get(key);
                        key = DeviceProtocolKey.create(vendorId,
                                productId, uniqueId, ModProtocol.Protocol.PTP);
                        handler = (handler == null) ? new BatteryHandler(this) : handler;
                        protocolHandlers.put(key, handler);
                        break;
                    }
                    case BATTERY: {
                        key = DeviceProtocolKey.create(vendorId,
                                productId, uniqueId, ModProtocol.Protocol.PTP);
                        handler = protocolHandlers.get(key);
                        key = DeviceProtocolKey.create(vendorId,
                                productId, uniqueId, ModProtocol.Protocol.BATTERY);
                        handler = (handler == null) ? new BatteryHandler(this) : handler;
                        protocolHandlers.put(key, handler);
                        break;
                    }
                    case MODS_DISPLAY: {
                        handler = new ModDisplayFeature(this);
                        protocolHandlers.put(key, handler);
                        break;
                    }
                    case CAMERA_EXT: {
                        handler = new ModCameraService(this);
                        protocolHandlers.put(key, handler);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * onReceive runs on the main thread, so the attach resend is posted to workHandler because the
     * listMods call inside it can block for the cold boot wait.
     */
    private class UserStartedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Intent.ACTION_USER_STARTED.equals(action)) {
                return;
            }
            if (adbInsecure) {
                Log.i(TAG, "Received ACTION_USER_STARTED");
            }
            workHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendAttachForSecondaryUser();
                }
            });
       }
    }

    /**
     * The consent request carries the device, the calling app's name and the firmware uris. The
     * response receiver reads the device, uris and a consent code back from the reply.
     */
    private final static String UNSEC_FMW_CONSENT_REQ =
            "com.motorola.mod.action.UNSEC_FMW_CONSENT_REQ";
    private final static String UNSEC_FMW_CONSENT_RESP =
            "com.motorola.mod.action.UNSEC_FMW_CONSENT_RESP";
    private final static String KEY_FIRMWARE_URI =
            "firmware_uri";
    private final static String KEY_CALLER =
            "caller";


    /**
     * Handles one consent reply and then unregisters itself. A missing code defaults to 1, which
     * requestOemPermissions treats as a denial with EPERM. The work runs on workHandler.
     */
    private class FirmwareConsentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final ModDevice device = intent.getParcelableExtra(EXTRA_SERVICE_MOD);
            final ArrayList<Uri> uris = intent.getParcelableArrayListExtra(KEY_FIRMWARE_URI);
            final int consent = intent.getIntExtra(KEY_ACTION_RESULT, 1);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    requestOemPermissions(device, uris, consent);
                }
            };
            workHandler.post(task);
            unregisterReceiver(firmwareConsentReceiver);
        }
    }

    /**
     * KEY_ACTION_RESULT has the same "code" name as EXTRA_MOD_SERVICE_CODE. The AUTH_* keys build
     * the intent for ModPermissionActivity, and its raction value is the action
     * FirmwareResultReceiver listens for.
     */
    private static final String KEY_ACTION_RESULT = "code";
    private static final String AUTH_KEY_BUNDLE = "bundle";
    private static final String AUTH_KEY_ACTION = "raction";
    private static final String AUTH_OEM_PERMS = "perms";
    private static final String AUTH_ACTION_OEM_PERM = "com.motorola.modservice.OEM_PERM";
    /**
     * Receives the permission activity's result. The device and uris come back inside the same
     * bundle that requestOemPermissions packed, and a missing result code again defaults to 1. A
     * new instance is registered for each request and unregisters itself.
     */
    private class FirmwareResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra(AUTH_KEY_BUNDLE);
            final ModDevice device = bundle.getParcelable(EXTRA_SERVICE_MOD);
            final List<Uri> uris = bundle.getParcelableArrayList(KEY_FIRMWARE_URI);
            final int result = intent.getIntExtra(KEY_ACTION_RESULT, 1);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    applyFirmwareUpdate(device, uris, result);
                }
            };
            workHandler.post(task);
            unregisterReceiver(this);
        }
    }

    /**
     * The second step of the firmware flow. A nonzero consent ends it with a firmware-done EPERM
     * broadcast. If the service lacks some of the device's extra permissions,
     * ModPermissionActivity starts in a fresh task and FirmwareResultReceiver waits for its reply.
     * Otherwise the update is applied at once with result 0.
     */
    private void requestOemPermissions(ModDevice device, ArrayList<Uri> uris, int result) {
        if (result != 0) {
            broadcastFirmwareDone(device, OsConstants.EPERM);
            return;
        }

        String[] permissions = getOemPermissions(device.getVendorId(), device.getProductId());

        if (permissions != null && permissions.length > 0) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_SERVICE_MOD, device);
            bundle.putParcelableArrayList(KEY_FIRMWARE_URI, uris);
            intent.putExtra(AUTH_KEY_BUNDLE, bundle);
            intent.putExtra(AUTH_KEY_ACTION, AUTH_ACTION_OEM_PERM);
            intent.putExtra(AUTH_OEM_PERMS, permissions);
            intent.setClass(ModManagerService.this, ModPermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            registerReceiver(new FirmwareResultReceiver(),
                    new IntentFilter(AUTH_ACTION_OEM_PERM), MOD_INTERNAL, null);
            startActivity(intent);
        } else {
            applyFirmwareUpdate(device, uris, result);
        }
    }

    /**
     * Returns only the permissions listed by IntroProducts.getExtraPackages for this vendor and
     * product that the service does not hold yet, or null when none are pending. Example: two
     * listed permissions with one already granted give a one-element array.
     */
    private String[] getOemPermissions(int vendorId, int productId) {
        String[] permissions = IntroProducts.getExtraPackages(vendorId, productId);
        if (permissions != null && permissions.length > 0) {
            List<String> pendingPerms = new ArrayList<>();
            for (String perm : permissions) {
                if (ModManagerService.this.checkSelfPermission(perm) ==
                        PackageManager.PERMISSION_DENIED) {
                    pendingPerms.add(perm);
                }
            }
            if (pendingPerms.size() > 0) {
                return pendingPerms.toArray(new String[pendingPerms.size()]);
            }
        }
        return null;
    }

    /**
     * Later checks overwrite the error of earlier ones, so a user denial beats a null uri list,
     * which beats a null device. On such an error, a type 1 message reports the device's current
     * version with invalidHexValue as the new version, and a firmware-done broadcast carries the
     * errno. A flashing error is broadcast too, while success sends nothing here.
     */
    private void applyFirmwareUpdate(ModDevice device, List<Uri> uris, int result) {
        String error = "Failed to update firmware w/ " + uris;
        int errno = 0;

        if (device == null) {
            error = "Failed to update firmware w/ " + uris + ", invalid device";
            errno = OsConstants.EINVAL;
        }
        if (uris == null) {
            error = "Failed to update firmware w/ " + uris + ", invalid Uri";
            errno = OsConstants.EINVAL;
        }
        if (result != 0) {
            error = "Failed to update firmware w/ " + uris + ", User denied";
            errno = OsConstants.EPERM;
        }

        if (errno == 0) {
            int err = performFirmwareUpdate(device, uris, false);

            if (err != 0) {
                broadcastFirmwareDone(device, err);
            }

        } else {
            onProtocolMessage(device.getVendorId(), device.getProductId(),
                    device.getUniqueId(), 1,
                    errno, error, device.getFirmwareVersion(), ModManagerService.invalidHexValue);

            broadcastFirmwareDone(device, errno);
        }
    }

    /**
     * Sends the outcome to the current user with vid, pid, uid and the result code. A nonzero code
     * is an errno such as EPERM or EINVAL, or the flasher's error.
     */
    private void broadcastFirmwareDone(ModDevice device, int result) {
        int pid = device.getProductId();
        int vid = device.getVendorId();
        UUID uid = device.getUniqueId();
        Intent intent = new Intent(ACTION_MOD_FIRMWARE_UPDATE_DONE);
        intent.putExtra(EXTRA_MOD_SERVICE_VID, vid);
        intent.putExtra(EXTRA_MOD_SERVICE_PID, pid);
        intent.putExtra(EXTRA_MOD_SERVICE_UID, new ParcelUuid(uid));
        intent.putExtra(EXTRA_MOD_SERVICE_CODE, result);
        sendBroadcastAsUser(intent, UserHandleCompat.current());
    }

    /**
     * On user builds the device must allow vendor updates and the hotplug manager must allow
     * flashing, or SecurityException is thrown. The request goes to MOD_INTERNAL holders with the
     * caller's package name and the uris, the consent receiver is registered, and 0 is returned
     * without waiting for an answer.
     */
    public int requestFirmwareUpdate(ModDevice device, List<Uri> uris) throws RemoteException {
        if (uris == null || device == null) {
            throw new IllegalArgumentException("Invalid firmwares");
        }
        if ("user".equals(Build.TYPE)) {
            if (!device.getAllowVendorUpdate() || !hotplugManager.isFlashAllowed(device)) {
                throw new SecurityException("The MOD doesn't allow unsecure firmware update");
            }
        }

        Intent intent = new Intent(UNSEC_FMW_CONSENT_REQ);
        intent.putExtra(EXTRA_SERVICE_MOD, device);

        PackageManager pm = getPackageManager();
        String name = pm.getNameForUid(Binder.getCallingUid());
        intent.putExtra(KEY_CALLER, name);

        intent.putParcelableArrayListExtra(KEY_FIRMWARE_URI, new ArrayList<>(uris));

        // The receiver object is created once and reused. It unregisters itself on every reply, so
        // it is registered again for each request.
        if (firmwareConsentReceiver == null) {
            firmwareConsentReceiver = new FirmwareConsentReceiver();
        }
        registerReceiver(firmwareConsentReceiver, new IntentFilter(UNSEC_FMW_CONSENT_RESP),
                MOD_INTERNAL, null);
        sendBroadcastAsUser(intent, UserHandleCompat.current(), MOD_INTERNAL);
        return 0;
    }

    /**
     * Runs the flasher on the calling thread and returns 0, the flasher's code, the errno of an
     * ErrnoException, or EIO for an interrupted read. A checkin entry with code 5 is written on
     * every path. Any failure is also reported as a type 1 message, using the new version the
     * flasher put under "ver" in extra.
     */
    private int performFirmwareUpdate(ModDevice device, List<Uri> uris, boolean bypassRemoval) {
        Bundle extra = new Bundle();
        int vid = device.getVendorId();
        int pid = device.getProductId();
        UUID uid = device.getUniqueId();
        String oldVersion = device.getFirmwareVersion();
        int err;
        try {
            ModFirmwareLoader flasher = hotplugManager.getFlasher();
            err = flasher.loadFirmwareFiles(this,
                                            modManagerBinder.asBinder(),
                                            device, uris, extra, bypassRemoval);
            checkinHelper.logFirmwareUpdate(vid, pid, 5, 0,
                                            uid.toString(), oldVersion, extra.getString("ver"));

            if (err != 0) {
                onProtocolMessage(vid, pid, uid, 1,
                        err, "Failed to update firmware w/ " + uris, oldVersion, extra.getString("ver"));
            }
        } catch (ErrnoException e) {
            err = e.errno;
            String error = "Failed to update firmware w/ " + uris;

            if (adbInsecure) {
                Log.e(TAG, error, e);
            }

            checkinHelper.logFirmwareUpdate(vid, pid, 5, 0,
                                            uid.toString(), oldVersion, extra.getString("ver"));
            onProtocolMessage(vid, pid, uid, 1,
                                err, error, oldVersion, extra.getString("ver"));
        } catch (InterruptedIOException e) {
            err = OsConstants.EIO;
            String error = "Failed to update firmware w/ " + uris;

            if (adbInsecure) {
                Log.e(TAG, error, e);
            }

            checkinHelper.logFirmwareUpdate(vid, pid, 5, 0,
                                            uid.toString(), oldVersion, extra.getString("ver"));
            onProtocolMessage(vid, pid, uid, 1,
                               err, error, oldVersion, extra.getString("ver"));
        }

        return err;
    }

    /**
     * Permission is enforced by the binder method that calls this.
     */
    public void resetMod(ModDevice device) {
        hotplugManager.resetDevice(device);
    }

    /**
     * Limit 0 writes the bytes marked low and limit 1 the bytes marked full. A null device or any
     * other limit returns false without opening the file. Example: a device with id 3 writes to
     * the gb_motpath resource followed by /3/current_limit. The result is true only when one write
     * covers every byte.
     */
    boolean writeCurrentLimit(ModDevice mod, int limit) {
        FileDescriptor fd = null;

        if (mod == null || (limit != 0 && limit != 1)) {
            return false;
        }

        String currentPath = getResources().getString(R.string.gb_motpath) + "/" +
                                        (int) mod.getId() + "/" + "current_limit";
        byte[] current_limit = new byte[]{0x6c, 0x6f, 0x77, 0x00 };// low
        byte[] disable_current = new byte[]{0x66, 0x75, 0x6c, 0x6c, 0x00 };// full

        if (limit == 1) {
            current_limit = disable_current;
        }

        try {
            // The file is opened write-only without O_CREAT, so the mode argument has no effect
            // and the node must already exist.
            fd = Os.open(currentPath, OsConstants.O_WRONLY, OsConstants.S_IWUSR);
            if (fd != null) {
                int len = Os.write(fd, current_limit, 0, current_limit.length);
                return (len == current_limit.length);
            }
        } catch (ErrnoException | InterruptedIOException e) {
            if (adbInsecure) {
                Log.e(TAG, "Unable to set current limit", e);
            }
            return false;
        } finally {
            if (fd != null) {
                try {
                    Os.close(fd);
                } catch (ErrnoException e) {
                }
            }
        }
        return false;
    }
    /**
     * Maps priority 0 or 1 to a two-byte value and writes it to the file named by the
     * usb_priority_path resource. Other values return false. As in writeCurrentLimit, success
     * requires the whole buffer to be written at once.
     */
    private boolean setUsbPriorityPath(int usbPriority) {
        String currentPath = null;
        byte[] priority = null;
        FileDescriptor fd = null;
        if (usbPriority == 0) {
            priority = new byte[]{0x32, 0x00};
        } else if (usbPriority == 1) {
            priority = new byte[]{0x31, 0x00};
        }else {
            return false;
        }

        currentPath = getResources().getString(R.string.usb_priority_path);
        try {
            fd = Os.open(currentPath, OsConstants.O_WRONLY, OsConstants.S_IWUSR);
            if (fd != null) {
                int len = Os.write(fd, priority, 0, priority.length);
                return (len == priority.length);
            }
        } catch (ErrnoException | InterruptedIOException e) {
            if (adbInsecure) {
                Log.e(TAG, "Unable to set usb priority", e);
            }
            return false;
        } finally {
            if (fd != null) {
                try {
                    Os.close(fd);
                } catch (ErrnoException e) {
                }
            }
        }
        return false;
    }

    /**
     * Watches phone battery and time changes while at least one device is monitored, handling
     * everything on the work thread through MonitorHandler. It applies a current limit with
     * hysteresis between the start and stop levels, sends a low-battery warning per device, and
     * keeps a 15-minute RTC sync alarm that resyncs each device's clock.
     */
    private class BatteryMonitor {

        private final static int MSG_START = 0;
        private final static int MSG_STOP = 1;
        private final static int MSG_BATTERY_CHANGED = 2;
        private final static int MSG_RTC_SYNC = 3;
        /**
         * These states are passed directly to writeCurrentLimit as its limit argument.
         */
        private final static int MDI_CURRENT_LIMIT_STATE_LOW = 0;
        private final static int MDI_CURRENT_LIMIT_STATE_HIGH = 1;

        private int warningLevel;
        private int startLevel;
        private int stopLevel;
        private Context context;
        private List<ModDevice> devices;
        private Handler handler;
        private BroadcastReceiver batteryReceiver;
        private IntentFilter batteryFilter;
        private int currentLimitState;
        /**
         * For each device, 0 once a low warning has been sent, and 1 when the warning condition
         * last did not hold. A missing entry means the device has not been checked yet.
         */
        private ArrayMap<ModDevice, Integer> lowWarningSent;
        private PendingIntent rtcSyncIntent;

        BatteryMonitor(Context context, Looper looper) {
            this.context = context;
            Resources res = context.getResources();
            warningLevel = res.getInteger(R.integer.bplus_limit_low_warning);
            startLevel = res.getInteger(R.integer.bplus_limit_low_start);
            stopLevel = res.getInteger(R.integer.bplus_limit_low_stop);
            batteryReceiver = null;
            devices = new ArrayList<>();
            batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            batteryFilter.addAction(Intent.ACTION_TIME_CHANGED);
            handler = new MonitorHandler(looper);
            currentLimitState = MDI_CURRENT_LIMIT_STATE_HIGH;
            lowWarningSent = new ArrayMap<>();
            Intent intent = new Intent(ACTION_MOD_SERVICE_RTC_SYNC);
            intent.setClass(ModManagerService.this, ModManagerService.class);
            // A PendingIntent for the RTC sync action with request code 0 matches one created by
            // an earlier run, so cancelling it here clears any alarm still set from before.
            PendingIntent pi = PendingIntent.getService(ModManagerService.this,
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager aMgr = getSystemService(AlarmManager.class);
            aMgr.cancel(pi);
            rtcSyncIntent = pi;

        }

        /**
         * Called from onDestroy. Setting devices to null turns any queued start, stop, battery or
         * RTC message into a no-op, because each handler checks for null first.
         */
        void release() {
            synchronized (this) {
                if (batteryReceiver != null) {
                    context.unregisterReceiver(batteryReceiver);
                    batteryReceiver = null;
                }
                devices.clear();
                devices = null;
                if (rtcSyncIntent != null) {
                    AlarmManager aMgr = getSystemService(AlarmManager.class);
                    aMgr.cancel(rtcSyncIntent);
                    rtcSyncIntent.cancel();
                    rtcSyncIntent = null;
                }
            }
        }

        /**
         * These methods only post messages. MonitorHandler does the work on the work thread in the
         * order the messages were posted.
         */
        void queueStart(ModDevice mod) {
            handler.obtainMessage(MSG_START, 0, 0, mod).sendToTarget();
        }

        void queueStop(ModDevice mod) {
            handler.obtainMessage(MSG_STOP, 0, 0, mod).sendToTarget();

        }

        void queueRtcSync(Intent intent) {
            handler.obtainMessage(MSG_RTC_SYNC, 0, 0, intent).sendToTarget();
        }

        /**
         * The battery receiver is registered for the first device only. Later calls pass a null
         * receiver, which just returns the current sticky ACTION_BATTERY_CHANGED intent. That
         * intent gives the level for the warning check and the initial limit. The non-waking RTC
         * alarm is then set to first fire 15 minutes (900,000 ms) from now and every 15 minutes
         * after.
         */
        private void startMonitoring(ModDevice mod) {
            BatteryManager bm = context.getSystemService(BatteryManager.class);
            Intent intent = null;
            synchronized (this) {
                if (devices != null) {
                    BroadcastReceiver intentReceiver = null;
                    if (batteryReceiver == null) {
                        batteryReceiver = new BatteryChangeReceiver();
                        intentReceiver = batteryReceiver;
                        if (adbInsecure) {
                            Log.i(TAG, "Registering intent receiver");
                        }
                    }
                    intent = context.registerReceiver(intentReceiver, batteryFilter);
                    int lvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    checkBatteryLow(mod, intent);
                    // The shared state is recomputed from the level alone, ignoring stopLevel, and
                    // applied only to this device. Other monitored devices keep the limit they
                    // already had.
                    currentLimitState = (lvl <= startLevel ? MDI_CURRENT_LIMIT_STATE_LOW :
                        MDI_CURRENT_LIMIT_STATE_HIGH);
                    applyCurrentLimit(mod, currentLimitState);
                    devices.add(mod);
                    if (rtcSyncIntent != null) {
                        AlarmManager aMgr = getSystemService(AlarmManager.class);
                        aMgr.setInexactRepeating(AlarmManager.RTC,
                            System.currentTimeMillis() + 15*60*1000, 15*60*1000, rtcSyncIntent);
                    }
                }
            }
        }

        /**
         * Removes the device and, if it was the last one, unregisters the battery receiver,
         * tolerating one that was never registered. The device's warning entry is removed, queued
         * RTC sync messages are dropped and the RTC alarm is cancelled.
         */
        private void stopMonitoring(ModDevice mod) {
            synchronized (this) {
                if (devices != null) {
                    devices.remove(mod);
                    if (devices.size() == 0 && batteryReceiver != null) {
                        try {
                            if (adbInsecure) {
                                Log.w(TAG, "Unregister intent receiver");
                            }
                            context.unregisterReceiver(batteryReceiver);
                        } catch (IllegalArgumentException e) {
                            if (adbInsecure) {
                                Log.w(TAG, "Receiver not registered?");
                            }
                        }

                        batteryReceiver = null;
                    }
                    lowWarningSent.remove(mod);
                    handler.removeMessages(MSG_RTC_SYNC);
                    if (rtcSyncIntent != null) {
                        AlarmManager aMgr = getSystemService(AlarmManager.class);
                        aMgr.cancel(rtcSyncIntent);
                    }
                }
            }
        }

        /**
         * Runs the low-battery check for every device, then applies hysteresis. Example with
         * startLevel 15 and stopLevel 20: level 15 switches HIGH to LOW, 18 stays LOW, and 21
         * switches back to HIGH. Each switch rewrites the limit on every monitored device.
         */
        private void onBatteryChanged(Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            synchronized (this) {
                if (devices != null && devices.size() != 0) {
                    for (ModDevice mod : devices) {
                        checkBatteryLow(mod, intent);
                    }
                    if (currentLimitState == MDI_CURRENT_LIMIT_STATE_HIGH && level <= startLevel) {
                        currentLimitState = MDI_CURRENT_LIMIT_STATE_LOW;
                        for (ModDevice mod : devices) {
                            applyCurrentLimit(mod, currentLimitState);
                        }
                    } else if (currentLimitState == MDI_CURRENT_LIMIT_STATE_LOW &&
                            level > stopLevel) {
                        currentLimitState = MDI_CURRENT_LIMIT_STATE_HIGH;
                        for (ModDevice mod : devices) {
                            applyCurrentLimit(mod, currentLimitState);
                        }
                    }
                }
            }
        }

        /**
         * Runs for both the periodic RTC alarm and a system time change, and resyncs the clock of
         * every monitored device. On a time change, the alarm is reset to fire 15 minutes after
         * the new wall-clock time, using RTC_WAKEUP.
         */
        private void onTimeSet(Intent intent) {
            synchronized (this) {
                if (devices != null && devices.size() != 0) {
                    for (ModDevice mod : devices) {
                        hotplugManager.syncRtc(mod); // fix RTC
                    }
                    if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
                        AlarmManager aMgr = getSystemService(AlarmManager.class);
                        aMgr.cancel(rtcSyncIntent);
                        aMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                            15*60*1000, 15*60*1000, rtcSyncIntent);
                    }
                }
            }
        }

        /**
         * A device whose builtin config byte at index 1 equals CONFIG_VALUE_TRUE stays at HIGH
         * even when LOW is requested. The config must have at least two bytes for this override to
         * apply.
         */
        private void applyCurrentLimit(ModDevice mod, int state) {
            if (adbInsecure) {
                String lvl = (state == MDI_CURRENT_LIMIT_STATE_HIGH ?
                        "high" : "low");
                Log.i(TAG,  "Blvl = " + lvl + ", setting " +
                           mod + " current limit to " + lvl);
            }
            byte[] config = mod.getBuiltinConfigs();
            boolean disableCurrentLimit = (config != null && config.length > 1 &&
                    config[1] == CONFIG_VALUE_TRUE);

            if (disableCurrentLimit && state == MDI_CURRENT_LIMIT_STATE_LOW) {
                if (adbInsecure) {
                    Log.i(TAG, "Ignoring current limit as explicitly requested by MOD");
                }
                state = MDI_CURRENT_LIMIT_STATE_HIGH;
            }
            ModManagerService.this.writeCurrentLimit(mod, state);
        }

        /**
         * Applies only to devices whose config byte at index 1 is nonzero. It is skipped for a PTP
         * device whose battery class manager reports 2 for property 6. A warning needs the phone
         * not charging, the phone level at or below warningLevel, mod_level at or below 1, and the
         * mod not charging. Example with warningLevel 10: a phone at 8 and discharging, with no
         * mod extras, qualifies, because mod_level defaults to -1.
         */
        private void checkBatteryLow(ModDevice mod, Intent intent) {
            byte[] config = mod.getBuiltinConfigs();
            boolean recuiterMode = (config != null && config.length > 1 &&
                    config[1] != 0);
            if (!recuiterMode) {
                return;
            }
            if (mod.hasDeclaredProtocol(ModProtocol.Protocol.PTP)) {
                ModManager manager = new ModManager(ModManagerService.this,
                        IModManager.Stub.asInterface(modManagerBinder.asBinder()));
                ModBattery battery = manager.getClassManager(ModBattery.class);
                if (battery != null && battery.getIntProperty(6) == 2) {
                    return;
                }
            }

            int bAC = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            int pbLvl = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int mAC = intent.getIntExtra("mod_status",
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            int blLvl = intent.getIntExtra("mod_level", -1);

            boolean warning = bAC != BatteryManager.BATTERY_STATUS_CHARGING &&
                    pbLvl <= warningLevel && blLvl <= 1 &&
                    mAC != BatteryManager.BATTERY_STATUS_CHARGING;

            // The broadcast fires only on entering the warning state. A missing or 1 entry sends
            // it and stores 0, staying in warning sends nothing, and leaving stores 1 so that the
            // next entry warns again.
            if (warning) {
                Integer warned = lowWarningSent.get(mod);
                // no need to report for every insertion
                if (warned == null || warned != 0) {
                    lowWarningSent.put(mod, 0);
                    if (adbInsecure) {
                        Log.i(TAG, "Sending out ACTION_PHONE_BATTERY_LOW");
                    }
                    sendBroadcastAsUser(new Intent(ACTION_PHONE_BATTERY_LOW),
                                        UserHandleCompat.current(),
                                        MOD_INTERNAL);
                }
            } else {
                lowWarningSent.put(mod, 1);
            }
        }

        /**
         * Runs on the main thread and only queues messages, so that battery and time handling stay
         * on the work thread. A time change takes the same path as the RTC alarm.
         */
        private class BatteryChangeReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    handler.obtainMessage(MSG_BATTERY_CHANGED, 0, 0, intent).sendToTarget();
                } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                    queueRtcSync(intent);
                }
            }
        }

        private class MonitorHandler extends Handler {
            MonitorHandler(Looper looper) {
                super(looper);
            }
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START:
                        startMonitoring((ModDevice) msg.obj);
                        break;
                    case MSG_STOP:
                        stopMonitoring((ModDevice) msg.obj);
                        break;
                    case MSG_BATTERY_CHANGED:
                        onBatteryChanged((Intent) msg.obj);
                        break;
                    case MSG_RTC_SYNC:
                        onTimeSet((Intent) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the property through reflection on android.os.SystemProperties.get. get is static, so
     * invoke ignores its receiver argument. Any failure leaves the empty string, which callers
     * treat as unset.
     */
    private static String getSystemProperty(String key) {
        String value = "";

        try {
            Class<?> spclass = Class.forName("android.os.SystemProperties");
            Method method = spclass.getDeclaredMethod("get", String.class);
            value = (String) method.invoke(spclass, key);
        } catch (Exception ignored) {
        }

        return value;
    }

    private boolean isRawProtocol(ModInterfaceDelegation delegation) {
        return delegation != null && delegation.getProtocol() == ModProtocol.Protocol.RAW;
    }

    /**
     * When needLegacyIntered is true, it first builds the service-level attach with vid, pid, uid
     * and the declared protocol ids. Below platform SDK 105 it adds category and type, and from
     * 105 on it updates the dock state; the intent then goes to dispatchAttachDetach. MOD_ATTACH
     * then goes to MOD_ACCESS_INFO holders, sent to the current user when true and through
     * sendBroadcast otherwise.
     */
    private void broadcastAttach(ModDevice dev, boolean needLegacyIntered) {
        if (dev == null) {
            return;
        }

        if (needLegacyIntered) {
            Intent localIntent = new Intent(ACTION_SERVICE_MOD_ATTACH);
            localIntent.putExtra(EXTRA_MOD_SERVICE_VID, dev.getVendorId());
            localIntent.putExtra(EXTRA_MOD_SERVICE_PID, dev.getProductId());

            localIntent.putExtra(EXTRA_MOD_SERVICE_UID, new ParcelUuid(dev.getUniqueId()));
            List<ModProtocol.Protocol> declaredProtocols = dev.getDeclaredProtocols();
            int[] protocols = null;
            // A device with no declared protocol list puts a null protocols extra.
            if (declaredProtocols != null) {
                protocols = new int[declaredProtocols.size()];
                for (int i=0; i<protocols.length; i++) {
                    protocols[i] = declaredProtocols.get(i).getValue();
                }
            }
            localIntent.putExtra(EXTRA_MOD_PROTOCOLS, protocols);

            int version = ModManager.getModPlatformSDKVersion();
            if (adbInsecure) Log.d(TAG, "Mod Platform Version is " + version);

            if (version < 105) {
                ModDevice.ModCategory category = dev.getCategory();
                if (category != null) {
                    localIntent.putExtra(EXTRA_SERVICE_CATEGORY, category.getValue());
                    Enum type = dev.getType();
                    if (type != null) {
                        localIntent.putExtra(EXTRA_SERVICE_TYPE,
                                ((ModDevice.ModType) type).getValue());
                    }
                }
            } else {
                updateDockState(dev, localIntent, true);
            }
            dispatchAttachDetach(localIntent);
        }

        Intent intent = new Intent(ACTION_MOD_ATTACH);
        intent.putExtra(EXTRA_MOD_SERVICE_VID, dev.getVendorId());
        intent.putExtra(EXTRA_MOD_SERVICE_PID, dev.getProductId());

        intent.putExtra(EXTRA_VENDOR_KEY, dev.getVendorString());
        intent.putExtra(EXTRA_PRODUCT_KEY, dev.getProductString());
        intent.putExtra(EXTRA_MOD_SERVICE_UID, new ParcelUuid(dev.getUniqueId()));
        intent.putExtra(EXTRA_SERVICE_MOD, dev);

        String packageName = dev.getPackage();
        intent.putExtra(EXTRA_MOD_SERVICE_PACKAGE, packageName);
        applyBroadcastFlags(intent);

        if (needLegacyIntered) {
            sendBroadcastAsUser(intent, UserHandleCompat.current(), MOD_ACCESS_INFO);
        } else{
            sendBroadcast(intent, MOD_ACCESS_INFO);
        }
    }

    /**
     * A broadcast is marked foreground while it is within foregroundGraceTime ms of lastBootTime,
     * or while sys.bootbroadcast_completed is not "1". Example: with a grace of 60000 and
     * lastBootTime 10000, an attach at 50000 is foreground (40000 < 60000). An attach at 80000 is
     * foreground only if the property is not "1" yet.
     */
    private void applyBroadcastFlags(Intent intent) {
        long elapsed = SystemClock.elapsedRealtime();
        String bootStatus = getSystemProperty("sys.bootbroadcast_completed");
        if ((elapsed - lastBootTime) < foregroundGraceTime || !"1".equals(bootStatus)) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
    }

    /**
     * Builds the service-level detach the same way broadcastAttach builds the legacy attach. From
     * platform SDK 105 on it updates the dock state as detached, then dispatches the intent.
     */
    private void broadcastDetach(ModDevice dev) {
        if (dev == null) {
            return;
        }

        Intent localIntent = new Intent(ACTION_SERVICE_MOD_DETACH);
        localIntent.putExtra(EXTRA_MOD_SERVICE_VID, dev.getVendorId());
        localIntent.putExtra(EXTRA_MOD_SERVICE_PID, dev.getProductId());

        localIntent.putExtra(EXTRA_MOD_SERVICE_UID, new ParcelUuid(dev.getUniqueId()));
        List<ModProtocol.Protocol> declaredProtocols = dev.getDeclaredProtocols();
        int[] protocols = null;
        if (declaredProtocols != null) {
            protocols = new int[declaredProtocols.size()];
            for (int i=0; i<protocols.length; i++) {
                protocols[i] = declaredProtocols.get(i).getValue();
            }
        }
        localIntent.putExtra(EXTRA_MOD_PROTOCOLS, protocols);

        int version = ModManager.getModPlatformSDKVersion();
        if (adbInsecure) Log.d(TAG, "Mod Platform Version is " + version);

        if (version < 105) {
            ModDevice.ModCategory category = dev.getCategory();
            if (category != null) {
                localIntent.putExtra(EXTRA_SERVICE_CATEGORY, category.getValue());
                Enum type = dev.getType();
                if (type != null) {
                    localIntent.putExtra(EXTRA_SERVICE_TYPE,
                            ((ModDevice.ModType) type).getValue());
                }
            }
        } else {
            updateDockState(dev, localIntent, false);
        }

        dispatchAttachDetach(localIntent);
    }

    /**
     * Below platform SDK 101 the intent is broadcast directly to MOD_INTERNAL holders, attach as a
     * normal broadcast and detach as an ordered one. The detach's final receiver sets the bundle
     * key from 0 to 1 and notifies, and the caller blocks for up to coldBootTimeout ms until that
     * happens. From 101 on, the intent goes to the framework proxy, and nothing is sent if the
     * proxy is unavailable.
     */
    private void dispatchAttachDetach(Intent localIntent) {
        if (ModManager.getModPlatformSDKVersion() < 101) {
            if (ACTION_SERVICE_MOD_ATTACH.equals(localIntent.getAction())) {
                applyBroadcastFlags(localIntent);
                sendBroadcastAsUser(localIntent, UserHandleCompat.current(),
                        MOD_INTERNAL);
            } else if (ACTION_SERVICE_MOD_DETACH.equals(localIntent.getAction())) {
                applyBroadcastFlags(localIntent);
                final Bundle bundle = new Bundle();
                bundle.putInt("key", 0);
                sendOrderedBroadcastAsUser(localIntent, UserHandleCompat.current(),
                        MOD_INTERNAL,
                        new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        synchronized (bundle) {
                            bundle.putInt("key", 1);
                            bundle.notifyAll();
                        }
                    }}, null, 0, null, null);
                // Checking the key inside the lock handles a final receiver that ran before the
                // wait began, so the caller does not sleep for the whole timeout.
                synchronized (bundle) {
                    if (bundle.getInt("key") == 0) {
                        try {
                            bundle.wait(coldBootTimeout);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        } else {
            IFrameworkProxyService service = permissionManager.getProxyService();
            if (service != null) {
                try {
                    service.onModAttachDetach(localIntent);
                } catch (RemoteException e) {
                    if (adbInsecure) {
                        Log.w(TAG, "Unable to notify wrapper service on attach/detach");
                    }
                }
            }
        }
    }

    /**
     * A dock-category device gives desk for the desk type and car for any other or missing type,
     * or undocked on detach. For other devices, config byte 6 equal to CONFIG_VALUE_TRUE gives car
     * or undocked. -1 means no dock state. The state is applied now if setup is complete;
     * otherwise it is deferred to DockStateObserver on attach or dropped on detach. The car mode
     * receiver is registered only for the car state.
     */
    private void updateDockState(ModDevice dev, Intent it, boolean isAttach) {
        // In demo charging mode nothing changes, including the car mode receiver registration.
        if (getSystemProperty(PROPERTY_DEMO_MODE_CHARGING).equals("1")) {
            Log.d(TAG, "setDockState demo mode, just return");
            return;
        }

        int dockState = -1;
        ModDevice.ModCategory category = dev.getCategory();
        if (category != null) {
            int cat = category.getValue();
            if (adbInsecure) Log.d(TAG, "get cat " + cat);
            if (cat == ModDevice.ModCategory.DOCK.getValue()) {
                Enum type = dev.getType();
                if (!isAttach) {
                    dockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
                } else {
                    if (type != null) {
                        int modType = ((ModDevice.ModType) type).getValue();
                        if (adbInsecure) Log.d(TAG, "get car type " + modType);
                        if (modType == deskDockType) {
                            dockState = Intent.EXTRA_DOCK_STATE_DESK;
                        } else {
                            dockState = Intent.EXTRA_DOCK_STATE_CAR;
                        }
                    } else {
                        dockState = Intent.EXTRA_DOCK_STATE_CAR;
                    }
               }
            }
        }

        if (dockState == -1) {
            byte[] config = dev.getBuiltinConfigs();
            if (config != null) {
                if (config.length > 6) {
                    byte LAUNCH_CAR_DOCK_INTENT = config[6];
                    if (adbInsecure) Log.d(TAG, "CONFIG_OFFSET_LAUNCH_CAR_DOCK_INTENT returns " +
                            LAUNCH_CAR_DOCK_INTENT);
                    if (LAUNCH_CAR_DOCK_INTENT == CONFIG_VALUE_TRUE) {
                        if (!isAttach) {
                            dockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
                        } else {
                            dockState = Intent.EXTRA_DOCK_STATE_CAR;
                        }
                    }
                }
            }
        }

        if (adbInsecure) Log.d(TAG, "dockState " + dockState);

        if (dockState != -1) {
            if (isModSetupCompleted(it)) {
                setDockState(dockState);
            } else {
                if (isAttach) {
                    dockStateObserver.register(it, dockState);
                } else {
                    dockStateObserver.unregister();
                }
            }
        }

        if (dockState == Intent.EXTRA_DOCK_STATE_CAR) {
            carModeReceiver.register(dockState);
        } else {
            carModeReceiver.unregister();
        }
    }

    /**
     * Finds the device row by the vid and pid extras of the given intent; uid is not part of the
     * query. It returns true only when the first row's setup_complete column is 1. No cursor or no
     * rows gives false.
     */
    private boolean isModSetupCompleted(Intent intent) {
        ContentResolver resolver;
        Cursor cursor;
        boolean setupComplete = false;

        int vid = intent.getIntExtra(EXTRA_MOD_SERVICE_VID, -1);
        int pid = intent.getIntExtra(EXTRA_MOD_SERVICE_PID, -1);

        resolver = getContentResolver();
        String selection = "vid=? and pid=?";
        String[] selectionArgs = {Integer.toString(vid),Integer.toString(pid)};
        String[] projection = {KEY_SETUP_COMPLETE};
        cursor = resolver.query(ModContract.CONTENT_URI_MOD, projection,
                selection, selectionArgs, null);
        if (cursor != null) {
            if  (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    int nSetupComplete = cursor.getInt(0);
                    setupComplete = (nSetupComplete == 1) ? true : false; // 1 means true
                    if (adbInsecure) Log.d(TAG, "Query setup_complete return " + setupComplete);
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        if (adbInsecure) Log.d(TAG, "isModSetupCompleted return " + setupComplete);

        return setupComplete;
    }

    /**
     * The car state is dropped when the car_mode preference is false; the preference defaults to
     * true. Other states, including undocked, are not filtered. If no proxy is available, nothing
     * is sent.
     */
    private void setDockState(int dockState) {
        if (adbInsecure) Log.d(TAG, "setDockState newState is " + dockState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "com.motorola.modservice_preferences", Context.MODE_MULTI_PROCESS);

        if (dockState == Intent.EXTRA_DOCK_STATE_CAR
                && !prefs.getBoolean(EXTRA_LAUNCH_CAR_MODE, true)) {
            if (adbInsecure) Log.d(TAG, "Dont put phone in car mode; return");
            return;
        }

        IFrameworkProxyService psvc = permissionManager.getProxyService();
        if (psvc != null) {
            try {
                psvc.setDockState(dockState);
            } catch (RemoteException e) {
                if (adbInsecure) {
                    Log.w(TAG, "Unable to notify wrapper service on attach/detach");
                }
            }
        }
    }

    /**
     * Holds one deferred dock state while the device's setup is incomplete. It watches the mod
     * content URI and its descendants on workHandler. The first change seen after setup completes
     * applies the state and unregisters the observer, and a detach cancels it.
     */
    private class DockStateObserver extends ContentObserver {

        private int pendingDockState = -1;
        private Intent pendingIntent;

        DockStateObserver(Handler handler) {
            super(handler);
        }

        void register(Intent intent, int dockState) {
            pendingIntent = intent;
            pendingDockState = dockState;
            if (adbInsecure) Log.d(TAG, "register content observer");
            getContentResolver().registerContentObserver(
            ModContract.CONTENT_URI_MOD, true, this);
        }

        /**
         * Unregistering depends on pendingIntent, so calling this when nothing is pending does
         * nothing.
         */
        void unregister() {
            if (pendingIntent != null) {
                if (adbInsecure) Log.d(TAG, "clean up due to detach");
                getContentResolver().unregisterContentObserver(this);
                pendingIntent = null;
                pendingDockState = -1;
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            if (adbInsecure) Log.d(TAG, "content changed");
            if (pendingIntent != null) {
                if (isModSetupCompleted(pendingIntent)) {
                    if (adbInsecure) Log.d(TAG, "unregister content observer");
                    setDockState(pendingDockState);
                    getContentResolver().unregisterContentObserver(this);
                    pendingIntent = null;
                    pendingDockState = -1;
                 }
             }
        }
    }

    /**
     * Registered only while a car dock is active, listening for the CAR_MODE_CHANGE action from
     * MOD_INTERNAL senders. A true or missing car_mode extra applies the car state again, and
     * false sends undocked.
     */
    private class CarModeReceiver extends BroadcastReceiver {
        private int dockState = -1;

        void register(int newDockState) {
            if (adbInsecure) Log.d(TAG, "registerListener dockState is " + newDockState);
            if (newDockState == Intent.EXTRA_DOCK_STATE_CAR) {
                dockState = newDockState;
                final String CAR_MODE_CHANGE_INTENT = "com.motorola.modservice.ui.action.CAR_MODE_CHANGE";
                IntentFilter filter = new IntentFilter(CAR_MODE_CHANGE_INTENT);
                getApplicationContext().registerReceiver(this, filter, MOD_INTERNAL, null);
            }
        }

        /**
         * The receiver is unregistered only if register stored the car state, which keeps the
         * calls paired with registerReceiver.
         */
        void unregister() {
            if (adbInsecure) Log.d(TAG, "cleanup");
            if (dockState == Intent.EXTRA_DOCK_STATE_CAR) {
                getApplicationContext().unregisterReceiver(this);
            }
            dockState = -1;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (adbInsecure) Log.d(TAG, "onReceive intent is " + intent.toUri(0));
            boolean enable = intent.getBooleanExtra(EXTRA_LAUNCH_CAR_MODE, true);

            if (enable && (dockState == Intent.EXTRA_DOCK_STATE_CAR)) {
                if (adbInsecure) Log.d(TAG, "CAR_MODE_PREFERENCE change : Setting car mode");
                setDockState(dockState);
            } else {
                if (adbInsecure) Log.d(TAG, "CAR_MODE_PREFERENCE change : undocking");
                setDockState(Intent.EXTRA_DOCK_STATE_UNDOCKED);
            }
        }
    }

    /**
     * Sends the service-level detach first, then MOD_DETACH with the device to MOD_ACCESS_INFO
     * holders, using the same foreground rule as attach.
     */
    private void broadcastModDetach(ModDevice dev) {
        if (dev == null) {
            return;
        }
        broadcastDetach(dev);
        Intent intent = new Intent(ACTION_MOD_DETACH);
        intent.putExtra(EXTRA_MOD_SERVICE_VID, dev.getVendorId());
        intent.putExtra(EXTRA_MOD_SERVICE_PID, dev.getProductId());

        intent.putExtra(EXTRA_MOD_SERVICE_UID, new ParcelUuid(dev.getUniqueId()));
        intent.putExtra(EXTRA_SERVICE_MOD, dev);
        applyBroadcastFlags(intent);
        sendBroadcastAsUser(intent, UserHandleCompat.current(), MOD_ACCESS_INFO);
    }

    /**
     * Unlike attach and detach, the enumeration broadcast gets no foreground flag.
     */
    private void broadcastEnumerationDone(ModDevice dev) {
        if (dev == null) {
            return;
        }

        Intent intent = new Intent(ACTION_MOD_ENUMERATION_DONE);
        intent.putExtra(EXTRA_MOD_SERVICE_VID, dev.getVendorId());
        intent.putExtra(EXTRA_MOD_SERVICE_PID, dev.getProductId());

        intent.putExtra(EXTRA_VENDOR_KEY, dev.getVendorString());
        intent.putExtra(EXTRA_PRODUCT_KEY, dev.getProductString());
        intent.putExtra(EXTRA_MOD_SERVICE_UID, new ParcelUuid(dev.getUniqueId()));
        intent.putExtra(EXTRA_SERVICE_MOD, dev);
        sendBroadcastAsUser(intent, UserHandleCompat.current(), MOD_ACCESS_INFO);
    }

    /**
     * Receivers get the code and description under the code and reason extras.
     */
    private void broadcastAttachFailed(int vendorId, int productId,
                                       UUID uuid, int code, String description) {
        Intent intent = new Intent(ACTION_MOD_ATTACH_FAILED);
        intent.putExtra(EXTRA_MOD_SERVICE_VID, vendorId);
        intent.putExtra(EXTRA_MOD_SERVICE_PID, productId);
        intent.putExtra(EXTRA_MOD_SERVICE_UID, new ParcelUuid(uuid));
        intent.putExtra(EXTRA_MOD_SERVICE_CODE, code);
        intent.putExtra(AUTH_FAILED_EVENT_REASON, description);
        sendBroadcastAsUser(intent, UserHandleCompat.current(), MOD_ACCESS_INFO);
    }

    /**
     * Database writes go through the ModDbManager singleton. Attach updates the device record, and
     * the method below records the detach.
     */
    private void updateModInfoInDb(ModDevice dev) {
        if (adbInsecure) Log.d(TAG, "updateModInfoInDb Enter");

        ModDbManager dm = ModDbManager.getInstance();
        dm.updateModDevice(this, dev);

    }

    private void removeModInfoFromDb(ModDevice dev) {
        ModDbManager dm = ModDbManager.getInstance();
        dm.recordDetach(this, dev);
    }

    /**
     * Passes unless a feature marked required in this package's manifest is missing on the device.
     * Entries without a name, such as OpenGL ES version requirements, are skipped. A package that
     * lists no features passes.
     */
    private static final boolean checkRequiredFeatures(Context context) {
        final FeatureInfo[] features = getRequiredFeatures(context, context.getPackageName());
        if (adbInsecure) {
            Log.d(TAG, "Required features: " + Arrays.toString(features));
        }
        if (features == null) {
            return true;
        }
        PackageManager pm = context.getPackageManager();
        for (int i = 0; i < features.length; i++) {
            final boolean required = (features[i].flags & FeatureInfo.FLAG_REQUIRED) != 0;
            if (required) {
                final String featName = features[i].name;
                if (!TextUtils.isEmpty(featName) && !pm.hasSystemFeature(featName)) {
                    Log.e(TAG, "Required feature " + featName + " is not available");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * GET_CONFIGURATIONS is the flag that fills PackageInfo.reqFeatures. A lookup failure is
     * logged and treated as no requirements.
     */
    private static final FeatureInfo[] getRequiredFeatures(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo info = pm.getPackageInfo(packageName,
                                                PackageManager.GET_CONFIGURATIONS);
                if (info != null) {
                    return info.reqFeatures;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting package info for: " + packageName, e);
        }
        return null;
    }

    /**
     * Stores the connection's protocol against the device that owns its interface.
     */
    private void recordConnection(ModConnection conn) {
        if (conn != null) {
            ModDevice dev = hotplugManager.findDeviceForInterface(conn.getInterface());
            ModDbManager.getInstance().insertProtocol(this, dev, conn);
        }
    }

    private ProtocolConfig protocolManager;
    private ArrayList<ModProtocol.Protocol> supportedProtocols;

    /**
     * Returns the numeric value of each supported protocol in list order, or null rather than an
     * empty array when none are configured.
     */
    public int[] getSupportedProtocolIds() {
        int [] ids = null;
        if(supportedProtocols == null || supportedProtocols.isEmpty() )
            return ids;

        ids = new int[supportedProtocols.size()];
        for(int i = 0; i < supportedProtocols.size(); i++) {
            ids[i] =  supportedProtocols.get(i).getValue();
        }
        return ids;
    }

    public boolean supportsProtocol(ModProtocol.Protocol protocol) {
        // An empty list places no restriction on protocols
        return (supportedProtocols.contains(protocol) || supportedProtocols.isEmpty());
    }

}
