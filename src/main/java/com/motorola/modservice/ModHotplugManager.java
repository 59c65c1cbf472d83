package com.motorola.modservice;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import com.motorola.fmwkwrapper.UEventObserverWrapper;
import com.motorola.mod.IModManager;
import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModDevice.Interface;
import com.motorola.mod.ModDevice.Subclass;
import com.motorola.mod.ModInterfaceDelegation;
import com.motorola.mod.ModProtocol;
import com.motorola.mod.ModProtocol.Protocol;
import com.motorola.mod.Utils;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ModHotplugManager implements ModAuthResultHandler {
    /**
     * Gates nearly all logging below; it is taken from ModManagerService.adbInsecure once, when
     * the class is initialised.
     */
    static final boolean DEBUG = ModManagerService.adbInsecure;

    /**
     * Message codes handled by MessageHandler. The obj of MSG_IFACE_ADDED and MSG_IFACE_REMOVED is
     * a ModDevice. The add, remove and change codes for interfaces, connections and delegations
     * carry a Map.Entry of the item and its owning ModDevice. MSG_FLASH_TIMEOUT carries vid and
     * pid in arg1 and arg2 with the UUID in obj, and MSG_ENUMERATION_TIMEOUT carries the Interface
     * with the backoff interval in arg1 and the attempt count in arg2.
     */
    static final int MSG_IFACE_ADDED = 0;
    static final int MSG_I2C_ADDED = 1;
    static final int MSG_CONNECTION_ADDED = 2;
    static final int MSG_DELEGATION_ADDED = 3;
    static final int MSG_DELEGATION_REMOVED = 4;
    static final int MSG_CONNECTION_REMOVED = 5;
    static final int MSG_I2C_REMOVED = 6;
    static final int MSG_IFACE_REMOVED = 7;
    static final int MSG_CONNECTION_CHANGED = 8;
    static final int MSG_FLASH_TIMEOUT = 9;
    static final int MSG_ENUMERATION_TIMEOUT = 10;

    private Context context;
    private IModManager modManager;
    private ModDeviceListener listener;

    /**
     * The monitor thread runs every state change in order through MessageHandler, while the
     * dispatch thread only runs listener callbacks, so a slow listener does not hold up uevent
     * processing.
     */
    private HandlerThread monitorThread;
    private Handler monitorHandler;
    private HandlerThread dispatchThread;
    private Handler dispatchHandler;
    /**
     * devices and connections are read and changed under the object's monitor; the lookups below
     * return the live elements they find.
     */
    private ArrayList<ModDevice> devices;
    private ArrayList<ModConnection> connections;
    /**
     * Module-added messages held back by handleAddEvent until handleInterfaceAddPending sends
     * them; each entry's obj is the ModDevice it announces.
     */
    private ArrayList<Message> pendingMessages;
    /**
     * Each delegation maps to the module owning the interface it was created for; lookups match
     * keys by sysfs path or by device-node path.
     */
    private ArrayMap<ModInterfaceDelegation, ModDevice> delegationDevices;
    /**
     * Per-interface flag shared by postInterfaceEnumerated and postEnumerationFailure, so that
     * only one of the two outcomes is reported for an interface.
     */
    private ArrayMap<Interface, Boolean> enumeratedInterfaces;
    /**
     * One uevent filter per protocol, stored by startProtocolHandler and removed by
     * stopProtocolHandler once its ref count reaches 0.
     */
    private ArrayMap<Protocol, UEventRefCounter> protocolHandlers;
    private ModSniffer observerManager;

    /**
     * Module descriptions keyed by the number parsed from the last segment of ModDeviceInfo.path;
     * ModDevice.getId() is used as the same key when info is applied.
     */
    private SparseArray<ModDeviceInfo> infos;
    private ModFirmwareLoader flasher;
    private ModPolicy tracker;

    private ModAuthHelper authHelper;

    /**
     * Set by handleFlashState to the requested state and to 3 by flashFirmware; isActiveMode
     * treats 1 to 3 and isEnumeratingMode treats 2 and 3 as busy.
     */
    private int mode;
    /**
     * A flash task parked by handleFlashState while authentication is pending, with the vid and
     * pid it belongs to; setFirmwareInfo posts or discards it and abortFlash clears it.
     */
    private Runnable pendingFlashTask;
    private int pendingFlashVid;
    private int pendingFlashPid;
    /**
     * Set by post() once the setup observer is queued and cleared by stop(), so a restarted
     * manager queues it again.
     */
    private boolean settingsWatchScheduled;

    /**
     * Both threads start here, MessageHandler is bound to the monitor looper, and ModSniffer is
     * given the same looper. No sniffing starts in the constructor: the interface filter and error
     * handlers registered below only receive events after SetupCompleteObserver calls
     * startSniffing.
     */
    public ModHotplugManager(ModDeviceListener listener, IModManager modManager, Context ctx) {
        monitorThread = new HandlerThread("Greybus Monitor");
        monitorThread.start();
        monitorHandler = new MessageHandler(monitorThread.getLooper());
        dispatchThread = new HandlerThread("Greybus Dispatcher");
        dispatchThread.start();
        dispatchHandler = new Handler(dispatchThread.getLooper());
        final OemSubsystemManager oemSubMgr = new OemSubsystemManager(ctx, monitorHandler);
        this.listener = listener;
        this.modManager = modManager;
        this.context = ctx;

        authHelper = new ModAuthHelper(ctx, monitorHandler, this);
        devices = new ArrayList<>();
        connections = new ArrayList<>();
        delegationDevices = new ArrayMap<>();
        infos = new SparseArray<>();
        protocolHandlers = new ArrayMap<>();
        pendingMessages = new ArrayList<>();
        enumeratedInterfaces = new ArrayMap<>();
        tracker = new ModPolicy();

        flasher = new ModFirmwareLoader(this, oemSubMgr, monitorHandler, ctx);
        observerManager = new ModSniffer(this, ctx, monitorThread.getLooper());
        observerManager.registerFilter(new MotIfcUEventHandler(
                "SUBSYSTEM=mods_interfaces", this, ctx));
        ModErrorUEventHandler.registerHandlers(observerManager, this);
    }

    /**
     * Runs the task on the monitor thread; a null task is allowed and still triggers the one-time
     * setup-complete check, which is queued behind it.
     */
    void post(final Runnable runnable) {
        if (runnable != null) {
            monitorHandler.post(runnable);
        }

        if (!settingsWatchScheduled) {
            monitorHandler.post(new SetupCompleteObserver(monitorHandler));
            settingsWatchScheduled = true;
        }
    }

    /**
     * quitSafely still delivers messages already due but drops delayed ones such as pending
     * timeouts; the flag reset lets a later post() queue the setup check again.
     */
    void stop() {
        observerManager.stopSniffing();
        monitorThread.quitSafely();
        dispatchThread.quitSafely();
        settingsWatchScheduled = false;
    }

    ModFirmwareLoader getFlasher() {
        return flasher;
    }

    /**
     * The key is the trailing path segment parsed as a short, so a path ending in "/17" stores the
     * info under 17. A path with no slash or a non-numeric tail leaves id at -1, and the info is
     * then neither stored nor are its protocol filters started. Filters are started outside the
     * lock, one per declared protocol.
     */
    private void registerInfo(ModDeviceInfo info) {
        int id = -1;
        try {
            int slash = info.path.lastIndexOf('/');
            id = slash != -1 ? Short.parseShort(info.path.substring(slash + 1)) : -1;
        } catch (NumberFormatException e) {
            // Do nothing
        }
        if (id != -1) {
            synchronized (this) {
                infos.put(id, info);
            }
            for (Protocol p : info.protocols) {
                startProtocolHandler(p);
            }
        }
    }

    /**
     * Uses the same trailing-number key as registerInfo and returns null when the path yields no
     * key or nothing was stored under it.
     */
    private ModDeviceInfo removeInfo(String path) {
        int id = -1;
        try {
            int slash = path.lastIndexOf('/');
            id = slash != -1 ? Short.parseShort(path.substring(slash + 1)) : -1;
        } catch (NumberFormatException e) {
            // Do nothing
        }
        ModDeviceInfo removed = null;
        if (id != -1) {
            synchronized (this) {
                removed = infos.get(id);
                infos.remove(id);
            }
        }
        return removed;
    }

    /**
     * Callers hold the lock. Copies every described field of the info keyed by device.getId() onto
     * the device. Nothing is applied while no info is registered or when ModPolicy already tracks
     * the device, and interfaces for which buildInterfaceInfo returns null are left out of the
     * declared list.
     */
    private void applyInfoToDevice(ModDevice device) {
        if (infos.size() == 0 || tracker.isTracked(device)) return;
        ModDeviceInfo info = infos.get(device.getId());
        if (info != null) {
            device.setVendorId(info.vid);
            device.setProductId(info.pid);
            device.setUniproVendorId(info.uniproMid);
            device.setUniproProductId(info.uniproPid);
            device.setUniqueId(info.serial);
            device.setDeclaredClass(info.subclasses);
            device.setDeclaredProtocols(info.protocols);
            device.setFirmwareVersion(info.fwVersion);
            device.setFirmwareType(info.firmwareType);
            device.setPackage(info.packageName);
            device.setMinSdk(info.minSdk);
            device.setCapLevel(info.capabilityLevel);
            device.setCapReason(info.capabilityReason);
            device.setCapVendor(info.capabilityVendor);
            device.setBuiltInConfigs(info.bic);
            device.setVendorConfigs(info.vc);
            device.setLegalURI(info.licenseInfo);
            device.setCategory(info.category);
            device.setType(info.type);
            device.setAllowFlashing(info.vendorUpdatesEnabled);

            if (info.subclassByInterface != null) {
                ArrayList<ModDevice.InterfaceInfo> list = new ArrayList<>();
                for (Integer i : info.subclassByInterface.keySet()) {
                    if (buildInterfaceInfo(info, i) != null) {
                        list.add(buildInterfaceInfo(info, i));
                    }
                }
                device.setDeclaredInterfaces(list);
            }
        }
    }

    /**
     * Looks up the subclass and protocol list for interface number iface, drops the protocols
     * ModPolicy.isPolicyProtocol accepts, and returns null when nothing is left. A list whose
     * every entry is a policy protocol therefore yields no InterfaceInfo, and handleInterfaceAdd
     * later ignores that interface. Filtering works on a new list, so the info's own list is left
     * as it was.
     */
    private ModDevice.InterfaceInfo buildInterfaceInfo(ModDeviceInfo info, int iface) {
        final Subclass sub = info.subclassByInterface.get(iface);
        List<Protocol> ip = info.protocolsBySubclass == null ? null :
                info.protocolsBySubclass.get(iface);
        if (ip != null && ip.size() > 0) {
            ArrayList<Protocol> list = new ArrayList<>(ip);
            Iterator<Protocol> iterator = list.iterator();
            while (iterator.hasNext()) {
                Protocol protocol = iterator.next();
                if (ModPolicy.isPolicyProtocol(protocol)) {
                    iterator.remove();
                }
            }
            if (list.size() > 0) {
                return new ModDevice.InterfaceInfoImpl((byte) iface, sub, list);
            }
        }
        return null;
    }

    /**
     * Decided from the registered info for the device's vid and pid, not from the device object,
     * so a device with no matching info is not allowed to flash.
     */
    boolean isFlashAllowed(ModDevice device) {
        ModDeviceInfo info = findInfo(device.getVendorId(), device.getProductId());
        return info != null && info.vendorUpdatesEnabled;
    }

    /**
     * Linear scan that returns the first info with both ids; since SparseArray keeps keys sorted,
     * the one with the lowest key wins when several share a vid and pid.
     */
    ModDeviceInfo findInfo(int vid, int pid) {
        synchronized (this) {
            int count = infos.size();
            for (int i = 0; i < count; i++) {
                ModDeviceInfo info = infos.valueAt(i);
                if (info != null && info.vid == vid && info.pid == pid) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first attached device with both ids, or null.
     */
    private ModDevice findDeviceByIds(int vid, int pid) {
        synchronized (this) {
            for (ModDevice module : devices) {
                if (module.getVendorId() == vid && module.getProductId() == pid) {
                    return module;
                }
            }
        }

        return null;
    }

    /**
     * Resolves an interface to its module through the module id the interface carries.
     */
    ModDevice findDeviceForInterface(Interface iface) {
        if (iface == null) {
            return null;
        }
        return findDeviceById(iface.getModId());
    }


    /**
     * Prefix match: a device whose sysfs path is a prefix of path is returned, so an interface or
     * deeper child path resolves to its module, for example a device at /sys/x/1 matches
     * /sys/x/1/1.2. Devices with an empty path or no '/' in it are skipped, and the first match in
     * list order wins.
     */
    ModDevice findDeviceBySysPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            synchronized (this) {
                for (ModDevice module : devices) {
                    final String devPath = module.getSysPath();
                    if (TextUtils.isEmpty(devPath) || devPath.lastIndexOf('/') < 0) {
                        continue;
                    }

                    // device is less restrictive, we accept all children
                    if (path.startsWith(devPath)) {
                        return module;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Exact match on the delegation's sysfs path.
     */
    ModDevice findDeviceByDelegationPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            synchronized (this) {
                for (Map.Entry<ModInterfaceDelegation, ModDevice> devicePair :
                        delegationDevices.entrySet()) {
                    final String devPath = devicePair.getKey().getSysPath();
                    if (TextUtils.equals(devPath, path)) {
                        return devicePair.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Exact match on the delegation's device-node path, unlike findDeviceByDelegationPath, which
     * compares sysfs paths.
     */
    ModInterfaceDelegation findDelegationByPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            synchronized (this) {
                Set<ModInterfaceDelegation> delegations = delegationDevices.keySet();
                for (ModInterfaceDelegation delegation : delegations) {
                    final String uDevPath = delegation.getDevPath();
                    if (TextUtils.equals(uDevPath, path)) {
                        return delegation;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches the id handleAddEvent took from the module uevent's INTERFACE value.
     */
    ModDevice findDeviceById(int id) {
        synchronized (this) {
            for (ModDevice module : devices) {
                if (module.getId() == id) {
                    return module;
                }
            }
        }

        return null;
    }

    /**
     * Same prefix rule as findDeviceBySysPath, applied to every interface of every device, so a
     * delegation's sysfs path below an interface resolves to that interface.
     */
    Interface findInterfaceBySysPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            synchronized (this) {
                for (ModDevice module : devices) {
                    List<Interface> interfaces = module.getInterfaceList();

                    if (interfaces != null) {
                        for (Interface iface : interfaces) {
                            final String devPath = iface.getSysPath();
                            if (TextUtils.isEmpty(devPath) || devPath.lastIndexOf('/') < 0) {
                                continue;
                            }

                            if (path.startsWith(devPath)) {
                                return iface;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns null, logging when DEBUG is set, if no info is registered under the module id or the
     * info has no per-interface subclass table; otherwise the result follows buildInterfaceInfo's
     * filtering.
     */
    ModDevice.InterfaceInfo getInterfaceInfo(ModDevice module, int iface) {
        ModDeviceInfo info = null;
        ModDevice.InterfaceInfo ret = null;
        synchronized (this) {
            info = infos.get(module.getId());
        }
        if (info == null) {
            if (DEBUG) Log.w("ModHotplugManager", "Null info");
        } else {
            if (info.subclassByInterface == null) {
                if (DEBUG) Log.w("ModHotplugManager", "Null i2cs");
            } else {
                ret = buildInterfaceInfo(info, iface);
            }
        }
        return ret;
    }

    /**
     * Returns the list field itself rather than a copy; getDelegations below builds a snapshot
     * instead.
     */
    List<ModDevice> getDevices() {
        return devices;
    }

    List<ModConnection> getConnections() {
        return connections;
    }

    /**
     * The snapshot is built under the lock so callers can iterate it without holding the lock.
     */
    List<ModInterfaceDelegation> getDelegations() {
        List<ModInterfaceDelegation> delegations = new ArrayList<>();
        synchronized (this) {
            for (ModInterfaceDelegation d : delegationDevices.keySet()) {
                delegations.add(d);
            }
        }
        return delegations;
    }

    /**
     * Modes 1, 2 and 3 count as active; msg followed by the mode is logged only when active and
     * DEBUG is set.
     */
    private boolean isActiveMode(String msg) {
        synchronized (this) {
            boolean active = (mode == 1 || mode == 2 || mode == 3);

            if (DEBUG && active) {
                Log.i("ModHotplugManager", msg + mode);
            }

            return active;
        }
    }

    /**
     * Only modes 2 and 3 count here, so in mode 1 removal and change events still reach the
     * listener while attach events do not.
     */
    private boolean isEnumeratingMode(String msg) {
        synchronized (this) {
            boolean active = (mode == 3 || mode == 2);

            if (DEBUG && active) {
                Log.i("ModHotplugManager", msg + mode);
            }

            return active;
        }
    }

    /**
     * Attach-type notifications such as this one are dropped outright while isActiveMode holds;
     * nothing replays them once the mode returns to 0.
     */
    private void notifyModuleAdded(final ModDevice module) {
        if (!isActiveMode("no module add event, mode: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceAttached(module);
                }
            });
        }
    }

    private void notifyInterfaceAdded(final Interface iface, final ModDevice module) {
        if (!isActiveMode("no iface add event, mode: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterfaceAttached(module, iface);
                }
            });
        }
    }

    private void notifyConnectionAdded(final ModConnection conn, final ModDevice module) {
        if (!isActiveMode("no conn add event, mode: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionAdded(module, conn);
                }
            });
        }
    }

    private void notifyDelegationAdded(final ModInterfaceDelegation delegation,
            final ModDevice module) {
        if (!isActiveMode("no dev add event, mode: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDelegationSet(module, delegation);
                }
            });
        }
    }

    /**
     * Removal notifications use isEnumeratingMode, so they are dropped only in modes 2 and 3.
     */
    private void notifyDelegationRemoved(final ModInterfaceDelegation delegation,
            final ModDevice module) {
        if (!isEnumeratingMode("no dev remove event, mode: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDelegationCleared(module, delegation);
                }
            });
        }
    }

    private void notifyConnectionRemoved(final ModConnection conn, final ModDevice module) {
        if (!isEnumeratingMode("no conn remove event, mode: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionLost(module, conn);
                }
            });
        }
    }

    private void notifyInterfaceRemoved(final Interface iface, final ModDevice module) {
        if (!isEnumeratingMode("no iface remove event, mode: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterfaceDetached(module, iface);
                }
            });
        }
    }

    /**
     * In modes 2 and 3, protocol handlers stay registered and the listener gets
     * onDeviceRemoved instead.
     */
    private void notifyModuleRemoved(final ModDevice module) {
        // Each declared protocol gives up one reference on its uevent filter before the detach is
        // posted.
        if (!isEnumeratingMode("no module remove event, mode: ")) {
            List<Protocol> protocols = module.getDeclaredProtocols();

            if (protocols != null) {
                for (Protocol protocol : protocols) {
                    stopProtocolHandler(protocol);
                }
            }

            final ModDevice copy = new ModDevice(module);
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceDetached(copy);
                }
            });
        } else {
            final ModDevice copy = new ModDevice(module);
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceRemoved(copy);
                }
            });
        }
    }

    /**
     * Uses the removal gate, so connection state changes are still reported in mode 1.
     */
    private void notifyConnectionChanged(final ModConnection conn, final ModDevice module) {
        if (!isEnumeratingMode("no conn change event, mode: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionChanged(module, conn);
                }
            });
        }
    }

    /**
     * Runs when MSG_FLASH_TIMEOUT fires: aborts with ETIMEDOUT, and since reset is true, also
     * writes the reset file of the matching info.
     */
    private void handleUpdateTimeout(int vid, int pid, UUID uuid) {
        if (DEBUG) Log.i("ModHotplugManager", "Update timed out");

        abortFlash(vid, pid, uuid, OsConstants.ETIMEDOUT, true);
    }

    /**
     * Checks connections first, then logs while interval is between 21 and 232. With the backoff
     * started in handleInterfaceAdd, successive checks have intervals 1, 1, 2, 3, 5, 8, 13, 21, 34
     * and 55, so only the checks at 21, 34 and 55 log, and the one-shot checks sent with interval
     * 233 never do.
     */
    private void checkConnectionEnumeration(Interface iface, int interval, int attempts) {
        handleConnectionEnumeration(iface, interval, attempts);
        if (interval > 20 && interval < 233) {
            if (DEBUG) Log.i("ModHotplugManager", "Still waiting for connection enumeration.");
        }
    }

    /**
     * Writes byte 49, the ASCII digit '1', to the info's reset file; a null info or a failed write
     * only logs.
     */
    private void resetModule(final ModDeviceInfo info) {
        if (info != null) {
            try {
                ModFirmwareLoader.writeFlagFile(info.resetPath, (byte) 49);
            } catch (ErrnoException e) {
                if (DEBUG) Log.e("ModHotplugManager", "Failed to issue reset command ", e);
            } catch (InterruptedIOException e) {
                if (DEBUG) Log.e("ModHotplugManager", "Failed to issue reset command ", e);
            }
        }
    }

    /**
     * The info is found by the device's vid and pid, so a device whose ids match no registered
     * info is not reset and no error is reported.
     */
    void resetDevice(ModDevice device) {
        synchronized (this) {
            if (device != null) {
                ModDeviceInfo info = findInfo(device.getVendorId(),
                        device.getProductId());
                resetModule(info);
            }
        }
    }

    /**
     * Same lookup as resetDevice; nothing is written when the info has no RTC sync path.
     */
    void syncRtc(ModDevice device) {
        synchronized (this) {
            if (device != null) {
                ModDeviceInfo info = findInfo(device.getVendorId(),
                        device.getProductId());
                if (info != null && info.rtcSyncPath != null) {
                    if (DEBUG) Log.i("ModHotplugManager", "syncing RTC");

                    try {
                        ModFirmwareLoader.writeFlagFile(info.rtcSyncPath, (byte) 49);
                    } catch (ErrnoException e) {
                        if (DEBUG) Log.e("ModHotplugManager", "Failed to sync RTC", e);
                    } catch (InterruptedIOException e) {
                        if (DEBUG) Log.e("ModHotplugManager", "Failed to sync RTC", e);
                    }
                }
            }
        }
    }

    /**
     * handleAddEvent reposts this same runnable after 5 ms when the sysfs attributes do not parse
     * yet. The counter lets four tries through (attempts 0 to 3), and the fifth run only logs and
     * drops the event.
     */
    void onModuleAddEvent(final UEventObserverWrapper.UEventWrapper info, final Handler handler) {
        handler.post(new Runnable() {
            private int attempts = 0;

            @Override
            public void run() {
                if (attempts++ > 3) {
                    if (DEBUG) Log.e("ModHotplugManager", "Ignoring " + info +
                            ", maybe not ready?");
                } else {
                    handleAddEvent(info, handler, this);
                }
            }
        });
    }

    /**
     * Same four-try limit as onModuleAddEvent, but handleInterfaceAdd reposts onto the monitor
     * handler rather than onto the handler given here.
     */
    void onInterfaceAddEvent(final UEventObserverWrapper.UEventWrapper info, final Handler handler) {
        handler.post(new Runnable() {
            private int attempts = 0;

            @Override
            public void run() {
                if (attempts++ > 3) {
                    if (DEBUG) Log.e("ModHotplugManager", "Ignoring " + info +
                            ", maybe not ready?");
                } else {
                    handleInterfaceAdd(info, handler, this);
                }
            }
        });
    }

    /**
     * The add runs on the caller's handler; its result reaches the listener through a
     * MSG_DELEGATION_ADDED message on the monitor handler.
     */
    void postDelegationAdd(final String sysPath, final String devPath,
            final int major, final int minor, Handler handler, final Protocol protocol) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleDelegationAdd(sysPath, devPath, major, minor, protocol);
            }
        });
    }

    void postDelegationRemove(final String sysPath, final String devPath,
            final int major, final int minor, Handler handler, final Protocol protocol) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleDelegationRemove(sysPath, devPath, major, minor, protocol);
            }
        });
    }

    /**
     * Removal work runs on the given handler, and its outcome is then reported through monitor
     * handler messages.
     */
    void postInterfaceRemove(final UEventObserverWrapper.UEventWrapper info, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleInterfaceRemove(info);
            }
        });
    }

    void postModuleRemove(final UEventObserverWrapper.UEventWrapper info, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleModuleRemove(info);
            }
        });
    }

    /**
     * Hands the flash result to the monitor thread. pmode becomes the next flash state, and
     * modeStatus and newDeviceStatus are passed on positionally to handleFlashState through
     * postFlashStart.
     */
    void postFlashComplete(final ModDeviceInfo info, final int pmode, final String path,
                final int modeStatus, final int newDeviceStatus, final byte[] challenge,
                final String packageName, final Bundle credentials) {
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                handleFlashComplete(info, pmode, path, modeStatus, newDeviceStatus, challenge,
                        packageName, credentials);
            }
        });
    }

    void postFlashSwitch(final ModDeviceInfo info, final int status, final String path) {
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                handleFlashSwitch(info, status, path);
            }
        });
    }

    /**
     * If a flash is in progress (modes 1 to 3) and the flasher still holds a record for this vid,
     * pid and serial, the switch report ends that attempt: it aborts with EFAULT and resets the
     * module. The kind-0 protocol message is forwarded in every case, including when nothing was
     * aborted.
     */
    private void handleFlashSwitch(final ModDeviceInfo info, final int status, final String path) {
        if (isActiveMode("") && flasher.findRecord(info.vid, info.pid, info.serial) != null) {
            if (DEBUG) Log.i("ModHotplugManager", "Flashing mode switch error(att failed)");
            abortFlash(info.vid, info.pid, info.serial, OsConstants.EFAULT, true);
        }
        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProtocolMessage(info.vid, info.pid, info.serial, 0, status, path,
                        new Object[0]);
            }
        });
    }

    /**
     * While active, a failed interface that declares FIRMWARE aborts the flash without a reset,
     * and the failure is then not forwarded because the second check uses the same mode gate.
     * Outside the active modes only the kind-3 protocol message is sent.
     */
    private void handleEnumerationFailure(final ModDevice module, final Interface iface,
                final int errno, final String msg) {
        if (isActiveMode("")) {
            List<Protocol> protocols = iface.getDeclaredProtocols();
            int vid = module.getVendorId();
            int pid = module.getProductId();
            UUID uid = module.getUniqueId();
            if (protocols.contains(Protocol.FIRMWARE)) {
                if (DEBUG) Log.i("ModHotplugManager", "Flashing mode switch error(enum failed)");
                abortFlash(vid, pid, uid, OsConstants.EFAULT, false);
            }
        }
        if (!isActiveMode("No enumeration failed: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProtocolMessage(module.getVendorId(), module.getProductId(),
                            module.getUniqueId(), 3, errno, msg, module, iface);
                }
            });
        }
    }

    private void notifyInterfaceEnumerated(final ModDevice module, final Interface iface) {
        if (!isActiveMode("No enumeration done: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInterfaceChanged(module, iface, true);
                }
            });
        }
    }

    private void notifyModuleEnumerated(final ModDevice module) {
        if (!isActiveMode("No enumeration done: ")) {
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceEnumerated(module);
                }
            });
        }
    }

    /**
     * The kind passed to the listener is 2 for status 0 and 1 for any other status; the status
     * itself is passed along too.
     */
    private void notifyFirmwareStatus(final int vid, final int pid, final UUID uid,
            final int status, final String path, final String subclasses, final String protocols) {
        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProtocolMessage(vid, pid, uid, status == 0 ? 2 : 1, status, path,
                        subclasses, protocols);
            }
        });
    }

    /**
     * valid is computed by postReady from whether any info was registered at that moment.
     */
    private void notifyFlashReady(final boolean valid) {
        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady(valid);
            }
        });
    }

    /**
     * Runs on the monitor thread and turns each message code into the matching notify or handle
     * call; codes outside 0 to 10 are ignored.
     */
    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_IFACE_ADDED:
                    notifyModuleAdded((ModDevice) msg.obj);
                    break;
                case MSG_I2C_ADDED:
                    @SuppressWarnings("unchecked")
                    Map.Entry<Interface, ModDevice> i2cPair =
                            (Map.Entry<Interface, ModDevice>) msg.obj;
                    notifyInterfaceAdded(i2cPair.getKey(), i2cPair.getValue());
                    break;
                case MSG_CONNECTION_ADDED:
                    @SuppressWarnings("unchecked")
                    Map.Entry<ModConnection, ModDevice> connPair =
                            (Map.Entry<ModConnection, ModDevice>) msg.obj;
                    notifyConnectionAdded(connPair.getKey(), connPair.getValue());
                    break;
                case MSG_DELEGATION_ADDED:
                    @SuppressWarnings("unchecked")
                    Map.Entry<ModInterfaceDelegation, ModDevice> dlgPair =
                            (Map.Entry<ModInterfaceDelegation, ModDevice>) msg.obj;
                    notifyDelegationAdded(dlgPair.getKey(), dlgPair.getValue());
                    break;
                case MSG_DELEGATION_REMOVED:
                    @SuppressWarnings("unchecked")
                    Map.Entry<ModInterfaceDelegation, ModDevice> ldevPair =
                            (Map.Entry<ModInterfaceDelegation, ModDevice>) msg.obj;
                    notifyDelegationRemoved(ldevPair.getKey(), ldevPair.getValue());
                    break;
                case MSG_CONNECTION_REMOVED:
                    @SuppressWarnings("unchecked")
                    Map.Entry<ModConnection, ModDevice> inConnPair =
                            (Map.Entry<ModConnection, ModDevice>) msg.obj;
                    notifyConnectionRemoved(inConnPair.getKey(), inConnPair.getValue());
                    break;
                case MSG_I2C_REMOVED:
                    @SuppressWarnings("unchecked")
                    Map.Entry<Interface, ModDevice> inI2cPair =
                            (Map.Entry<Interface, ModDevice>) msg.obj;
                    notifyInterfaceRemoved(inI2cPair.getKey(), inI2cPair.getValue());
                    break;
                case MSG_IFACE_REMOVED:
                    notifyModuleRemoved((ModDevice) msg.obj);
                    break;
                case MSG_CONNECTION_CHANGED:
                    @SuppressWarnings("unchecked")
                    Map.Entry<ModConnection, ModDevice> chConnPair =
                            (Map.Entry<ModConnection, ModDevice>) msg.obj;
                    notifyConnectionChanged(chConnPair.getKey(), chConnPair.getValue());
                    break;
                case MSG_FLASH_TIMEOUT:
                    handleUpdateTimeout(msg.arg1, msg.arg2, (UUID) msg.obj);
                    break;
                case MSG_ENUMERATION_TIMEOUT:
                    checkConnectionEnumeration((Interface) msg.obj, msg.arg1, msg.arg2);
                    break;
            }
        }
    }

    /**
     * Reports at most once per interface: an interface already marked true is skipped. A teardown
     * report (postOnce true) removes the entry so nothing stays behind for the gone interface,
     * while a timeout report (false) sets the mark, which also silences a later
     * postInterfaceEnumerated for the same interface.
     */
    private void postEnumerationFailure(final ModDevice module, final Interface iface,
                final int errno, final String msg, boolean postOnce) {
        synchronized (this) {
            Boolean enumerated = enumeratedInterfaces.get(iface);

            if (enumerated != null && enumerated) {
                return;
            }

            if (postOnce) {
                enumeratedInterfaces.remove(iface);
            } else {
                enumeratedInterfaces.put(iface, true);
            }
        }
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                handleEnumerationFailure(module, iface, errno, msg);
            }
        });
    }

    /**
     * Marks the interface under the lock before posting, so a second call or a later timeout
     * failure sees the mark and reports nothing.
     */
    private void postInterfaceEnumerated(final ModDevice module, final Interface iface) {
        if (DEBUG) Log.i("ModHotplugManager", "All protocols are enumerated: " + iface);

        synchronized (this) {
            Boolean enumerated = enumeratedInterfaces.get(iface);

            if (enumerated != null && enumerated) {
                return;
            }

            enumeratedInterfaces.put(iface, true);
        }
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyInterfaceEnumerated(module, iface);
            }
        });
    }

    /**
     * No per-module mark is kept here; handleConnectionEnumeration avoids repeats by calling this
     * only on the check where the module first turns out enumerated.
     */
    private void postModuleEnumerated(final ModDevice module) {
        if (DEBUG) Log.i("ModHotplugManager", "All protocols are enumerated: " + module);
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyModuleEnumerated(module);
            }
        });
    }

    void postFirmwareStatus(final int vid, final int pid, final UUID uid, final int status,
            final String path, final String subclasses, final String protocols) {
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyFirmwareStatus(vid, pid, uid, status, path, subclasses, protocols);
            }
        });
    }

    /**
     * The valid flag is captured on the caller's thread now and delivered later on the dispatch
     * thread.
     */
    void postReady(List<UEventObserverWrapper.UEventWrapper> unprocessedFwNodes) {
        final boolean valid;
        synchronized (this) {
            valid = infos.size() > 0;
        }
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyFlashReady(valid);
            }
        });
    }

    /**
     * Resolves the module by sysfs path on the dispatch thread at delivery time, falling back to
     * the module given by the caller; with neither, the event is dropped.
     */
    void postProtocolReady(final Protocol protocol, final String attr,
                final String sysPath, final ModDevice module) {
        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                ModDevice matched = findDeviceBySysPath(sysPath);
                if (matched == null) {
                    matched = module;
                }
                if (matched != null) {
                    listener.onProtocolEvent(matched, protocol, attr, sysPath);
                }
            }
        });
    }

    /**
     * Goes straight to the dispatch thread and is not gated by mode.
     */
    void postDeviceEvent(final int source, final int event) {
        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStatusChanged(source, event);
            }
        });
    }

    void postBundleEvent(final int bundleId, final Bundle bundleEvent) {
        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBundleReceived(bundleId, bundleEvent);
            }
        });
    }

    /**
     * Reads vendor_id and product_id as hexadecimal, so "12ab" gives 4779, and the module id from
     * the INTERFACE key. Any NumberFormatException reposts self on the given handler after 5 ms.
     * Info is applied under the same lock in which the device joins devices, so locked lookups see
     * it only once it is filled in.
     */
    private void handleAddEvent(UEventObserverWrapper.UEventWrapper node, Handler handler,
            Runnable self) {
        // Note use of iface in name has no relation to ModDevice.Interface
        String uevent = node.get("DEVPATH");
        String path = "/sys" + uevent;
        int vid;
        int pid;
        short mid = -1;
        try {
            vid = (int) Long.parseLong(Utils.readFile(path + "/vendor_id"), 16);
            pid = (int) Long.parseLong(Utils.readFile(path + "/product_id"), 16);
            mid = Short.parseShort(node.get("INTERFACE"));
        } catch (NumberFormatException e) {
            if (DEBUG) Log.e("ModHotplugManager", path + " is not ready", e);
            handler.postDelayed(self, 5);
            return;
        }
        String vendor = Utils.readFile(path + "/vendor_string");
        String product = Utils.readFile(path + "/product_string");

        int retries = 0;
        // Sleeps 50 ms up to three times while either string equals "(null)", then builds the
        // device from the values already read.
        while (retries < 3 && ("(null)".equals(vendor) || "(null)".equals(product))) {
            if (DEBUG) Log.w("ModHotplugManager", "Weird.., shouldn't be (null):" + uevent);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // ignore
            }
            retries++;
        }

        // The id is the INTERFACE number and the UUID starts as the shared null UUID;
        // applyInfoToDevice may replace it with the info's serial.
        ModDevice iface = new ModDevice((byte) 0, (byte) 1,
                vid, pid, vendor, product, ModManagerService.nullUuid, mid, path, null);

        synchronized (this) {
            applyInfoToDevice(iface);
            devices.add(iface);
        }

        // The module-added message is not sent yet. It waits here until handleInterfaceAddPending
        // releases it on the module's first interface add, interface remove or module remove. This
        // way the listener always sees onDeviceAttached before any interface event for that module.
        pendingMessages.add(monitorHandler.obtainMessage(MSG_IFACE_ADDED, iface));
    }

    /**
     * Finds the parent module by the INTERFACE number, parsed as a byte and so limited to -128 to
     * 127, and the InterfaceInfo by BUNDLE. An interface with no InterfaceInfo, or whose subclass
     * resolves to UNKNOWN, is dropped without a retry, while a parse failure anywhere in the block
     * reposts self on the monitor handler after 5 ms.
     */
    private void handleInterfaceAdd(UEventObserverWrapper.UEventWrapper node, Handler handler,
            Runnable self) {
        String path = "/sys" + node.get("DEVPATH");
        Handler h = monitorHandler;

        try {
            short mid = (short) Byte.parseByte(node.get("INTERFACE"));
            ModDevice module = findDeviceById(mid);
            if (module == null) {
                if (DEBUG) Log.e("ModHotplugManager", "cannot find parent device for " + path);
                return;
            }

            byte iid = Byte.parseByte(node.get("BUNDLE"));
            ModDevice.InterfaceInfo info = getInterfaceInfo(module, iid);

            if (info == null) {
                if (DEBUG) Log.e("ModHotplugManager", "Unknown interface: " + iid);
                return;
            }

            Subclass subclass = info.getSubclass();
            if (subclass == null) {
                // Read only when the info gave no subclass: bundle_class is hexadecimal with an
                // optional "0x" prefix, so "0x0a" becomes 10 before Subclass.toSubclass.
                String cls = Utils.readFile(path + "/bundle_class");
                if (cls != null && cls.startsWith("0x")) {
                    cls = cls.substring(2);
                }
                subclass = ModDevice.Subclass.toSubclass(Short.parseShort(cls, 16));
            }

            Interface iface = null;
            ArrayList<Protocol> protocols = info.getDeclaredProtocols();
            // UNKNOWN leaves iface null, which is the case the null check below catches.
            if (subclass != ModDevice.Subclass.UNKNOWN) {
                iface = new ModDevice.Interface(iid, mid, subclass, path, protocols);
            }

            if (iface == null) {
                if (DEBUG) Log.e("ModHotplugManager", "Unsupported class " + subclass + ", ignoring");
                return;
            }

            module.addInterface(iface);

            // An SVC interface hands its whole module to ModPolicy, and applyInfoToDevice then
            // skips that module.
            if (iface.getSubclass() == ModDevice.Subclass.SVC) {
                tracker.addDevice(module);
            }

            // Any held-back module-added message is released first; both messages go to the
            // monitor queue in this order, so the module attach is handled before the interface
            // attach.
            handleInterfaceAddPending(module);
            h.obtainMessage(MSG_I2C_ADDED, new AbstractMap.SimpleEntry<>(iface, module)).
                    sendToTarget();

            // The first check runs 500 ms later with interval 1 and attempts 1, starting the
            // backoff in handleConnectionEnumeration; an interface declaring no protocols gets no
            // check at all.
            if (!monitorHandler.hasMessages(MSG_ENUMERATION_TIMEOUT, iface)) {
                if (protocols != null && protocols.size() > 0) {
                    h.sendMessageDelayed(h.
                            obtainMessage(MSG_ENUMERATION_TIMEOUT, 1, 1, iface),
                            500);
                }
            }
        } catch (NumberFormatException e) {
            if (DEBUG) Log.e("ModHotplugManager", path + " is not ready");
            h.postDelayed(self, 5);
        }
    }

    /**
     * Requires the sysfs path to fall under a known interface and the node at devPath to carry
     * exactly the expected major and minor numbers. A number mismatch ends the add at once, while
     * a failed stat is retried.
     */
    private void handleDelegationAdd(String sysPath, String devPath, int major, int minor,
            Protocol protocol) {
        Interface iface = findInterfaceBySysPath(sysPath);

        if (iface == null) {
            if (DEBUG) Log.e("ModHotplugManager", "can't find interface for " + sysPath);
            return;
        }

        // the device node may not be there yet, retry stat a few times
        int triesLeft = 4;
        // Up to four stat calls with 50 ms sleeps between them, about 150 ms of waiting before
        // giving up.
        while (triesLeft > 0) {
            try {
                final StructStat stats = Os.stat(devPath);
                // Decodes the Linux dev_t layout: major in bits 8 to 19, minor in bits 0 to 7 plus
                // bits 20 to 31. For major 189 and minor 257, st_rdev is 0x10BD01; shifting right
                // by 8 and masking 0xFFF gives 189, and 0x01 OR ((0x10BD01 >> 12) & 0xFFF00),
                // which is 0x100, gives 257.
                final int fileMajor = (int) ((stats.st_rdev >> 8) & 0xFFFL);
                final int fileMinor = (int) ((stats.st_rdev & 0xFFL) |
                        ((stats.st_rdev >> 12) & 0xFFF00L));

                if (fileMajor != major || fileMinor != minor) {
                    if (DEBUG) Log.d("ModHotplugManager", "Device number mismatch expect:" + major +
                            "," + minor + " found:" + fileMajor + "," + fileMinor +
                            ",(" + stats.st_rdev + ")");
                    return;
                }

                break;
            } catch (ErrnoException ex) {
                if (DEBUG) Log.e("ModHotplugManager", "Can't stat " + devPath + ":" + ex);
                triesLeft--;

                if (triesLeft > 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // ignore, loop again
                    }
                    continue;
                }

                if (DEBUG) Log.e("ModHotplugManager", "Too many errors, giving up " + devPath);
                return;
            }
        }

        ModInterfaceDelegation delegation = new ModInterfaceDelegation(context, sysPath, devPath,
                major, minor, protocol, iface);

        // The parent lookup comes after the delegation is built, so a missing module drops the
        // delegation before it ever enters delegationDevices.
        ModDevice module = findDeviceForInterface(iface);
        if (module == null) {
            if (DEBUG) Log.e("ModHotplugManager", "Ignoring ldev add, can't find parent device: " +
                    iface);
            return;
        }

        synchronized (this) {
            // Registered before the message is sent, so a removal handled afterwards finds the
            // delegation by its path.
            delegationDevices.put(delegation, module);
        }

        SimpleEntry<ModInterfaceDelegation, ModDevice> pair =
                new SimpleEntry<>(delegation, module);
        monitorHandler.obtainMessage(MSG_DELEGATION_ADDED, pair).sendToTarget();
    }

    /**
     * Finds the delegation by its device-node path only; the sysfs path, numbers and protocol play
     * no part. The removal and the pair to report are taken in one locked step.
     */
    private void handleDelegationRemove(String sysPath, String devPath, int major, int minor,
            Protocol protocol) {
        ModInterfaceDelegation delegation = findDelegationByPath(devPath);

        SimpleEntry<ModInterfaceDelegation, ModDevice> toSend = null;

        synchronized (this) {
            ModDevice owner = delegationDevices.remove(delegation);
            toSend = new SimpleEntry<>(delegation, owner);
        }
        monitorHandler.obtainMessage(MSG_DELEGATION_REMOVED, toSend).sendToTarget();
    }

    /**
     * Resolves the module by path prefix, then the interface by both BUNDLE id and exact sysfs
     * path; a BUNDLE that does not parse is read as 0. A held-back module-added message for this
     * module is released first, so it is queued ahead of this interface's removal messages.
     */
    private void handleInterfaceRemove(UEventObserverWrapper.UEventWrapper info) {
        String path = "/sys" + info.get("DEVPATH");
        ModDevice module = findDeviceBySysPath(path);
        if (module == null) {
            return;
        }

        byte dataId = 0;
        try {
            dataId = Byte.parseByte(info.get("BUNDLE"));
        } catch (NumberFormatException e) {
            // ignore, iface not found
        }

        handleInterfaceAddPending(module);
        List<Interface> i2cs = module.getInterfaceList();
        if (i2cs == null) {
            return;
        }

        Iterator<Interface> i2cit = i2cs.iterator();
        Handler h = monitorHandler;
        while (i2cit.hasNext()) {
            Interface i2c = i2cit.next();
            if (i2c.getInterfaceId() == dataId && TextUtils.equals(i2c.getSysPath(), path)) {
                // Enumeration is judged before this interface's connections are removed below,
                // since afterwards all its declared protocols would look pending again.
                boolean enumerated = isInterfaceEnumerated(i2c, false);
                synchronized (this) {
                    Iterator<ModConnection> connectionIterator = connections.iterator();
                    while (connectionIterator.hasNext()) {
                        ModConnection conn = connectionIterator.next();
                        Interface connFrom = conn.getInterface();

                        // Each connection from this interface is dropped and announced as lost,
                        // ahead of the interface detach.
                        if (connFrom != null && connFrom.equals(i2c)) {
                            connectionIterator.remove();
                            h.obtainMessage(MSG_CONNECTION_REMOVED,
                                    new SimpleEntry<>(conn, module)).sendToTarget();
                        }
                    }
                }
                // Ends the backoff chain for this interface.
                h.removeMessages(MSG_ENUMERATION_TIMEOUT, i2c);

                i2cit.remove();

                // An interface torn down before all its protocols were seen is reported as failed
                // with EFAULT; postOnce true clears its enumeratedInterfaces entry.
                if (!enumerated) {
                    postEnumerationFailure(module, i2c, OsConstants.EFAULT,
                            "Interface is torn down", true);
                }

                h.obtainMessage(MSG_I2C_REMOVED, new SimpleEntry<>(i2c, module)).
                        sendToTarget();
                break;
            }
        }
    }

    /**
     * The prefix lookup also returns the module for a child path such as an interface's; only an
     * exact match with the module's own sysfs path removes it, and any other path is logged as
     * unknown.
     */
    private void handleModuleRemove(UEventObserverWrapper.UEventWrapper info) {
        String path = "/sys" + info.get("DEVPATH");
        ModDevice module = findDeviceBySysPath(path);
        if (module == null) {
            return;
        }

        String devPath = module.getSysPath();
        if (TextUtils.equals(devPath, path)) {
            // Releasing a held-back attach here means a module removed before any interface
            // appeared is still announced, then detached, in that order.
            handleInterfaceAddPending(module);
            synchronized (this) {
                Iterator<ModDevice> it = devices.iterator();
                while (it.hasNext()) {
                    ModDevice d = it.next();
                    String modSysPath = d.getSysPath();
                    // Removes the first device whose path equals the removed one; the message
                    // carries the device found earlier.
                    if (!TextUtils.isEmpty(modSysPath) && TextUtils.equals(modSysPath, path)) {
                        it.remove();
                        break;
                    }
                }
            }
            monitorHandler.obtainMessage(MSG_IFACE_REMOVED, module).sendToTarget();
        } else {
            if (DEBUG) Log.w("ModHotplugManager", "Unknown gb_interface " + path);
        }
    }

    /**
     * Reads the interface's connections file, updates the shared connection list and decides
     * whether to keep polling. An empty or unreadable file returns without scheduling another
     * check, which ends the chain for this interface. Enumeration state is captured before
     * parsing, so the interface and module success notices go out only on the check where each
     * first becomes true.
     */
    private void handleConnectionEnumeration(Interface iface, int interval, int attempts) {
        String content = Utils.readFile(iface.getSysPath() + "/connections");
        if (TextUtils.isEmpty(content)) {
            if (DEBUG) Log.e("ModHotplugManager", "Unable to read " + iface.getSysPath()
                    + "/connections");
            return;
        }

        ModDevice module = findDeviceForInterface(iface);
        if (module == null) {
            if (DEBUG) {
                Log.e("ModHotplugManager", "stop connection check, can't find parent device: "
                        + iface);
                synchronized (this) {
                    for (ModDevice known : devices) {
                        Log.i("ModHotplugManager", "Known devices: " + known + ", path: "
                                + known.getSysPath());
                    }
                }
            }
            return;
        }

        boolean ifaceEnumerated = isInterfaceEnumerated(iface, false);
        boolean moduleEnumerated = isDeviceEnumerated(module, false);
        Handler h = monitorHandler;

        // each entry looks like CONN=<n>,PROT=<n>,STATE=<n>, separated by ';'
        for (String entry : content.split(";")) {
            if (TextUtils.isEmpty(entry)) {
                continue;
            }

            // For "CONN=1,PROT=2,STATE=3;CONN=4,PROT=5,STATE=0" the outer loop sees two entries,
            // and the first gives cport 1, protocolId 2 and stateId 3. Pairs without '=' or with a
            // non-integer value are skipped, and unknown keys are ignored.
            int cport = -1;
            short stateId = -1;
            short protocolId = -1;
            for (String pair : entry.split(",")) {
                if (TextUtils.isEmpty(pair)) {
                    continue;
                }
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                int parsed;
                try {
                    parsed = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    if (DEBUG) Log.e("ModHotplugManager", "Unknown value: " + pair);
                    continue;
                }
                switch (key) {
                    case "CONN":
                        cport = parsed;
                        break;
                    case "PROT":
                        protocolId = (short) parsed;
                        break;
                    case "STATE":
                        stateId = (short) parsed;
                        break;
                    default:
                        break;
                }
            }

            // All three fields must be present and non-negative, with -1 meaning not seen, so an
            // entry missing STATE is only logged.
            if (cport >= 0 && protocolId >= 0 && stateId >= 0) {
                ModProtocol protocol = null;
                Protocol type = Protocol.toProtocol(protocolId);
                if (type != Protocol.INVALID) {
                    protocol = new ModProtocol(type, protocolId);
                }
                // A protocol id that toProtocol does not know is still recorded, with a null type,
                // so its connection is tracked like any other.
                if (protocol == null) {
                    if (DEBUG) Log.e("ModHotplugManager", "maybe unsupported protocol: "
                            + (int) protocolId);
                    protocol = new ModProtocol(null, protocolId);
                }

                ModConnection.State state = ModConnection.State.toState(stateId);
                ModConnection conn = new ModConnection(protocol, state, iface, iface.getSysPath(),
                        cport);

                // A connection equal apart from state updates the stored one in place and reports
                // a change only if the state differs; an unmatched one is appended and reported as
                // added after the lock is released.
                boolean known = false;
                synchronized (this) {
                    for (ModConnection existing : connections) {
                        if (!conn.equalsIgnoreState(existing)) {
                            continue;
                        }
                        if (existing.getState() != state) {
                            existing.setState(state);
                            h.obtainMessage(MSG_CONNECTION_CHANGED,
                                    new SimpleEntry<>(existing, module)).sendToTarget();
                        }
                        known = true;
                        break;
                    }
                    if (!known) {
                        connections.add(conn);
                    }
                }
                if (known) {
                    continue;
                }

                if (DEBUG) Log.i("ModHotplugManager", "New connection: " + protocol.getProtocol()
                        + "," + state + "," + iface + "," + cport + " iface path"
                        + iface.getSysPath());
                h.obtainMessage(MSG_CONNECTION_ADDED, 0, 0, new SimpleEntry<>(conn, module))
                        .sendToTarget();
            } else if (DEBUG) {
                Log.e("ModHotplugManager", "Invalid conn state " + entry);
            }
        }

        // Backoff: the next message carries (attempts, interval + attempts), so the pair steps
        // like Fibonacci numbers. From (1,1) the delays are 1000, 1500, 2500, 4000, 6500, 10500,
        // 17000, 27500 and 44500 ms, and the check with attempts 89 is past 80 and reports
        // ETIMEDOUT once. One-shot checks sent with (233, 377) neither reschedule nor time out,
        // because 377 fails both limits.
        if (!isInterfaceEnumerated(iface, true)) {
            if (attempts < 80) {
                if (!h.hasMessages(MSG_ENUMERATION_TIMEOUT, iface)) {
                    // back off with a growing delay
                    int next = interval + attempts;
                    h.sendMessageDelayed(h.obtainMessage(MSG_ENUMERATION_TIMEOUT, attempts, next,
                            iface), next * 500L);
                }
            } else if (attempts < 377) {
                postEnumerationFailure(module, iface, OsConstants.ETIMEDOUT,
                        "Device's protocol enumeration timed out", false);
            }
        } else {
            // Once every declared protocol has a connection, the pending check is cancelled and
            // each success notice is posted only if it was not already true before this pass.
            h.removeMessages(MSG_ENUMERATION_TIMEOUT, iface);
            if (!ifaceEnumerated) {
                postInterfaceEnumerated(module, iface);
            }
            if (!moduleEnumerated && isDeviceEnumerated(module, false)) {
                postModuleEnumerated(module);
            }
        }
    }

    /**
     * Keys of the private "flash" shared-preferences file that saveFlashState writes.
     */
    private static final String FLASH_PATH = "path";
    private static final String FLASH_MODE = "mode";
    private static final String FLASH_VID = "vid";
    private static final String FLASH_PID = "pid";
    private static final String FLASH_UID = "uid";
    private static final String FLASH_TIME = "timestamp";
    private static final String FLASH_PREFS = "flash";

    /**
     * Replaces the whole file with the latest state. commit writes synchronously on the calling
     * thread, and the timestamp is elapsed time since boot, so it is only comparable within one
     * boot.
     */
    private void saveFlashState(int state, String path, int vid, int pid, UUID uid) {
        SharedPreferences.Editor edit = context.getSharedPreferences(FLASH_PREFS,
                Context.MODE_PRIVATE).edit();

        edit.clear();
        edit.putString(FLASH_PATH, path);
        edit.putInt(FLASH_MODE, state);
        edit.putInt(FLASH_VID, vid);
        edit.putInt(FLASH_PID, pid);
        edit.putString(FLASH_UID, uid.toString());
        edit.putLong(FLASH_TIME, SystemClock.elapsedRealtime());
        edit.commit();
    }
    /**
     * Entry point for a requested state; status and error id start at 0.
     */
    void startFlash(int nextMode, String path, int vid, int pid, UUID uid) {
        postFlashStart(nextMode, path, vid, pid, uid, 0, 0);
    }

    private void postFlashStart(final int state, final String path, final int vid, final int pid,
            final UUID uid, final int status, final int errorId) {
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                handleFlashState(state, path, vid, pid, uid, status, errorId);
            }
        });
    }

    /**
     * authStatus becomes 1 or 0. A vid and pid with no registered info change nothing and leave
     * any parked task in place.
     */
    public void setFirmwareInfo(final int vid, final int pid, final UUID uid, final boolean authenticated,
            final String firmwareType) {
        synchronized (this) {
            ModDeviceInfo info = findInfo(vid, pid);
            if (info != null) {
                info.firmwareType = firmwareType;
                info.authStatus = authenticated ? 1 : 0;
            }
            // This releases a flash task that handleFlashState parked for this device while
            // authStatus was -1, or drops it when authentication failed.
            if (pendingFlashTask != null && info != null && vid == pendingFlashVid
                    && pid == pendingFlashPid) {
                if (authenticated) {
                    monitorHandler.post(pendingFlashTask);
                }
                pendingFlashTask = null;
            }
        }
    }

    void postInterfaceRemoved(final String path) {
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                handleInterfaceRemoved(path);
            }
        });
    }

    /**
     * Asks the sniffer for a rescan on the monitor thread.
     */
    void postReconnect() {
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                observerManager.requestScan();
            }
        });
    }

    /**
     * Applied later on the monitor thread by handleCapabilityChange.
     */
    void postCapabilityChange(final int id, final int level, final int reason,
            final int vendor) {
        monitorHandler.post(new Runnable() {
            @Override
            public void run() {
                handleCapabilityChange(id, level, reason, vendor);
            }
        });
    }

    /**
     * Registers the reported info first, so the flash state step, the rescan and the
     * authentication can all find it by vid and pid; the listener then receives the info's
     * protocol list.
     */
    private void handleFlashComplete(final ModDeviceInfo info, final int status,
            final String path, final int modeStatus, final int newDeviceStatus,
            final byte[] challenge, final String packageName, final Bundle credentials) {
        registerInfo(info);

        postFlashStart(status, path, info.vid, info.pid, info.serial,
                modeStatus, newDeviceStatus);

        observerManager.requestScan();

        authHelper.startAuth(challenge, packageName, info.vid, info.pid, info.serial, credentials);

        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProtocolsReceived(info.vid, info.pid, info.serial, info.protocols);
            }
        });
    }

    /**
     * Drops the info keyed by the path's trailing number. If no attached device still has its vid
     * and pid, its protocol filters are released here, because no module detach will do it. In
     * mode 3, any pending flash timeout is replaced by the reboot timeout from resources, so the
     * module has that long to come back.
     */
    private void handleInterfaceRemoved(final String path) {
        final ModDeviceInfo removed = removeInfo(path);

        if (removed == null) {
            return;
        }

        List<Protocol> protocols = removed.protocols;
        ModDevice module = findDeviceByIds(removed.vid, removed.pid);

        if (protocols != null && module == null) {
            if (DEBUG) Log.i("ModHotplugManager", "Clean up listeners on iface removal");

            for (Protocol p : protocols) {
                stopProtocolHandler(p);
            }
        }

        synchronized (this) {
            if (mode == 3) {
                Handler mh = monitorHandler;
                mh.removeMessages(MSG_FLASH_TIMEOUT);
                Message msg = mh.obtainMessage(MSG_FLASH_TIMEOUT,
                        removed.vid, removed.pid, removed.serial);
                long ms = context.getResources().getInteger(R.integer.gb_firmware_reboot_timeout);

                if (DEBUG) Log.i("ModHotplugManager", "Scheduling reboot timeout: " + ms +
                        " (" + removed.vid + "," + removed.pid + ")");

                mh.sendMessageDelayed(msg, ms);
            }
        }

        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProtocolsUpdated(removed.vid, removed.pid, removed.serial,
                        removed.protocols);
            }
        });
    }

    /**
     * Updates the stored info and the live device with the same id; the device fields are set
     * after the lock is released. Without a matching info no device is searched and nothing is
     * sent.
     */
    private void handleCapabilityChange(final int id, final int level,
            final int reason, final int vendor) {
        ModDevice target = null;
        ModDeviceInfo info = null;
        synchronized (this) {
            info = infos.get(id);
            if (info != null) {
                info.capabilityLevel = level;
                info.capabilityReason = reason;
                info.capabilityVendor = vendor;
                for (ModDevice device : devices) {
                    if (device.getId() == id) {
                        target = device;
                        break;
                    }
                }
            }
        }

        if (target != null) {
            target.setCapLevel(info.capabilityLevel);
            target.setCapReason(info.capabilityReason);
            target.setCapVendor(info.capabilityVendor);

            final ModDevice device = target;
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCapabilityChanged(device);
                }
            });
        } else if (DEBUG) {
            Log.w("ModHotplugManager", "MOD capability changed, but no device is found");
        }
    }

    /**
     * Persists the requested state before switching mode, then acts on the move from oldState.
     * State 0 aborts: from 3 with status 0 and the two codes given, from 1 or 2 with ECANCELED,
     * and from 0 not at all. State 1 starts the update timeout and asks the module to switch;
     * state 2 prepares the flash and gates it on authentication. Any other value is only stored.
     */
    private void handleFlashState(int state, final String path, final int vid, final int pid,
            final UUID uid, int status, int errorId) {

        final int oldState = mode;

        saveFlashState(state, path, vid, pid, uid);
        synchronized (this) {
            // Written under the same lock that isActiveMode and isEnumeratingMode read it with.
            mode = state;
        }

        Handler h = monitorHandler;
        ModFirmwareLoader flasher = this.flasher;
        switch (state) {
            case 0:
                if (oldState == 3) {
                    abortFlash(vid, pid, uid, 0, false, status, errorId);
                } else if (oldState == 1 || oldState == 2) {
                    abortFlash(vid, pid, uid, OsConstants.ECANCELED, false);
                }
                break;

            case 1: {
                ModDeviceInfo info = findInfo(vid, pid);
                // A pending timeout is kept, so repeated requests do not push the deadline back.
                if (!h.hasMessages(MSG_FLASH_TIMEOUT)) {
                    Message msg = h.obtainMessage(MSG_FLASH_TIMEOUT, vid, pid, uid);
                    long ms = context.getResources().getInteger(R.integer.gb_firmware_update_timeout);

                    if (DEBUG) Log.i("ModHotplugManager", "Scheduling update timeout: " + ms +
                            " (" + vid + "," + pid + ")");

                    h.sendMessageDelayed(msg, ms);
                }

                // A module already declaring FIRMWARE skips the switch write and goes straight to
                // state 2 with its flash mode path. A failed write falls back to state 0, which
                // then aborts with ECANCELED because the mode is 1.
                if (info != null && info.protocols.contains(Protocol.FIRMWARE)) {
                    if (DEBUG) Log.i("ModHotplugManager", "Already in flashing mode");
                    postFlashStart(2, info.flashModePath, vid, pid, uid, status, errorId);
                } else {
                    try {
                        ModFirmwareLoader.writeFlagFile(path, (byte) 49);
                    } catch (ErrnoException e) {
                        Log.e("ModHotplugManager", "Failed to switch to " + state, e);
                        postFlashStart(0, path, vid, pid, uid, status, errorId);
                    } catch (InterruptedIOException e) {
                        Log.e("ModHotplugManager", "Failed to switch to " + state, e);
                        postFlashStart(0, path, vid, pid, uid, status, errorId);
                    }
                }
                break;
            }

            case 2: {
                // Returning to 2 from 3 ends the running attempt with EAGAIN before a new one is
                // prepared.
                if (oldState == 3) {
                    abortFlash(vid, pid, uid, OsConstants.EAGAIN, false);
                }

                final ModDeviceInfo device = findInfo(vid, pid);
                if (device == null) {
                    if (DEBUG) Log.e("ModHotplugManager", "Unable to locate the info, skipping flashing");
                    break;
                }

                Runnable flashTask = null;
                // A flash task is built only when staged image files exist and this is not a
                // return from state 3; otherwise the firmware is requested from the listener and
                // flashTask stays null.
                if (flasher.areStagedFilesPresent(context, vid, pid) &&
                                oldState != 3) {
                    flashTask = new Runnable() {
                        @Override
                        public void run() {
                            flashFirmware(path, vid, pid, uid);
                        }
                    };
                } else {
                    if (DEBUG) Log.i("ModHotplugManager", "Firmware image files are not ready");
                    requestFirmware(vid, pid, uid);
                }

                synchronized (this) {
                    // authStatus -1 parks the task for setFirmwareInfo, 0 drops it, and any other
                    // value runs it now on this thread while the lock is held. Parking a null
                    // task, as after a firmware request, just clears the slot.
                    if (device.authStatus == -1) {
                        if (pendingFlashTask != null && DEBUG) {
                            Log.e("ModHotplugManager", "Somehow last flashing task wasn't performed");
                        }
                        pendingFlashTask = flashTask;
                        pendingFlashVid = vid;
                        pendingFlashPid = pid;
                    } else if (device.authStatus == 0) {
                        if (DEBUG) Log.e("ModHotplugManager", "Authentication failed, do not proceed flashing");
                    } else {
                        if (pendingFlashTask != null && DEBUG) {
                            Log.e("ModHotplugManager", "Somehow last flashing task wasn't performed");
                        }
                        // Clearing the slot first means an older parked task cannot run later
                        // alongside this one.
                        pendingFlashTask = null;
                        if (flashTask != null) {
                            flashTask.run();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Records state 3 both in the preferences and in mode before writing '1' to path; a failed
     * write is ignored and mode stays at 3.
     */
    private void flashFirmware(String path, int vid, int pid, UUID uid) {
        if (path != null) {
            saveFlashState(3, path, vid, pid, uid);
            synchronized (this) {
                mode = 3;
            }
            try {
                ModFirmwareLoader.writeFlagFile(path, (byte) 49);
            } catch (ErrnoException e) {
                // Do nothing
            } catch (InterruptedIOException e) {
                // do nothing
            }
        }
    }

    /**
     * Needs a registered info. When no attached device matches, a temporary ModDevice is built
     * from the info and the path resource formatted with its bus number; it gets info applied but
     * is not added to devices.
     */
    private void requestFirmware(int vid, int pid, UUID uid) {
        ModDeviceInfo info = findInfo(vid, pid);
        if (info == null) {
            if (DEBUG) Log.e("ModHotplugManager", "Can't find info, skip requesting firmware");
            return;
        }

        ModDevice device = findDeviceByIds(vid, pid);
        if (device == null) {
            String path = context.getResources().
                        getString(R.string.gb_ifacepath, info.busNumber);

            device = new ModDevice((byte) 0, (byte) 1,
                                vid, pid, info.vendor, info.product,
                                uid, (short) info.busNumber, path, null);
            synchronized (this) {
                applyInfoToDevice(device);
            }
        }
        // This record is what handleFlashSwitch later checks before aborting an attempt.
        flasher.addRecord(vid, pid, uid);

        final ModDevice target = device;
        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFirmwareRequested(target);
            }
        });
    }

    /**
     * Short form with both trailing codes 0.
     */
    private void abortFlash(int vid, int pid, UUID uid, int status, boolean reset) {
        abortFlash(vid, pid, uid, status, reset, 0, 0);
    }

    /**
     * Cancels the flash timeout before reporting, so it cannot fire for the same attempt
     * afterwards. With reset, the module's reset file is written, and any parked flash task is
     * dropped in either case.
     */
    private void abortFlash(int vid, int pid, UUID uid, int status, boolean reset,
            int newDeviceStatus, int modeStatus) {
        monitorHandler.removeMessages(MSG_FLASH_TIMEOUT);
        flasher.onFlashResult(context, status, vid, pid, uid, newDeviceStatus, modeStatus);
        if (reset) {
            ModDeviceInfo info = findInfo(vid, pid);
            resetModule(info);
        }
        synchronized (this) {
            pendingFlashTask = null;
        }
    }

    /**
     * Sends at most one held-back message, the first whose obj equals module; once it is gone,
     * later calls for that module do nothing.
     */
    private void handleInterfaceAddPending(ModDevice module) {
        Iterator<Message> it = pendingMessages.iterator();
        while (it.hasNext()) {
            Message msg = it.next();
            if (module.equals(msg.obj)) {
                it.remove();
                msg.sendToTarget();
                break;
            }
        }
    }

    /**
     * On a firmware uevent, walks devices in order and stops at the first that does not declare
     * FIRMWARE or has no interface list. For each device walked, the first FIRMWARE interface not
     * yet enumerated has its backoff cancelled and gets an immediate one-shot check with (233,
     * 377).
     */
    private void handleInterfaceAddPendingFirmware(UEventObserverWrapper.UEventWrapper info,
            Handler h) {
        synchronized (this) {
            for (ModDevice iface : devices) {
                if (!iface.hasDeclaredProtocol(Protocol.FIRMWARE)) {
                    break;
                }

                final List<Interface> interfaces = iface.getInterfaceList();

                if (interfaces == null) {
                    break;
                }

                for (Interface i2c : interfaces) {
                    if (i2c.hasDeclaredProtocol(Protocol.FIRMWARE)) {
                        boolean enumerated = isInterfaceEnumerated(i2c, false);
                        if (!enumerated) {
                            h.removeMessages(MSG_ENUMERATION_TIMEOUT, i2c);
                            h.obtainMessage(MSG_ENUMERATION_TIMEOUT, 233, 377, i2c).sendToTarget();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a space-separated list such as " A B" and logs it only if non-empty; a null list logs
     * that nothing is pending.
     */
    private static void logPendingProtocols(ArrayList<Protocol> protocols) {
        if (DEBUG) {
            if (protocols != null) {
                String pending = "";
                for (Protocol p : protocols) {
                    pending += " " + p.toString();
                }
                if (pending.length() > 0) {
                    Log.i("ModHotplugManager", "Not yet enumerated protocol: " + pending);
                }
            } else {
                Log.i("ModHotplugManager", "Nothing to enumerate");
            }
        }
    }

    /**
     * The device counts as enumerated when each declared protocol has a matching connection on one
     * of its interfaces. Protocols that ModPolicy.isPolicyProtocol accepts are not waited for.
     * A null declared list counts as enumerated.
     */
    private boolean isDeviceEnumerated(ModDevice device, boolean log) {
        ArrayList<Protocol> pending = null;
        List<Protocol> declared = device.getDeclaredProtocols();
        if (declared != null) {
            pending = new ArrayList<>(declared);
            synchronized (this) {
                for (ModConnection conn : connections) {
                    // A connection counts for the device when its interface's module id resolves
                    // to this device.
                    if (device.equals(findDeviceForInterface(conn.getInterface()))) {
                        // remove drops one occurrence per connection, so a protocol declared twice
                        // needs two matching connections.
                        pending.remove(conn.getProtocol().getProtocol());
                    }
                }
            }
            Iterator<Protocol> it = pending.iterator();
            while (it.hasNext()) {
                Protocol proto = it.next();
                if (ModPolicy.isPolicyProtocol(proto)) {
                    it.remove();
                }
            }
        }

        if (log) {
            logPendingProtocols(pending);
        }
        return pending == null || pending.size() == 0;
    }

    /**
     * Same rule as isDeviceEnumerated, but only connections whose interface equals iface count; a
     * null or empty declared list counts as enumerated.
     */
    private boolean isInterfaceEnumerated(Interface iface, boolean log) {
        ArrayList<Protocol> pending = null;
        List<Protocol> declared = iface.getDeclaredProtocols();
        if (declared != null) {
            pending = new ArrayList<>(declared);
            synchronized (this) {
                for (ModConnection conn : connections) {
                    if (iface.equals(conn.getInterface())) {
                        pending.remove(conn.getProtocol().getProtocol());
                    }
                }
            }
            Iterator<Protocol> it = pending.iterator();
            while (it.hasNext()) {
                Protocol proto = it.next();
                if (ModPolicy.isPolicyProtocol(proto)) {
                    it.remove();
                }
            }
        }

        if (log) {
            logPendingProtocols(pending);
        }
        return pending == null || pending.size() == 0;
    }

    /**
     * Queues an immediate check for each interface of the module without one pending. The (233,
     * 377) pair means the check neither logs, reschedules nor times out, so it can only report
     * newly completed enumeration.
     */
    void scheduleInterfaceChecks(ModDevice module) {
        synchronized (this) {
            final List<Interface> interfaces = module.getInterfaceList();

            if (interfaces != null) {
                Handler h = monitorHandler;
                for (Interface iface : interfaces) {
                    if (monitorHandler.hasMessages(MSG_ENUMERATION_TIMEOUT, iface)) {
                        continue;
                    }

                    h.obtainMessage(MSG_ENUMERATION_TIMEOUT, 233, 377, iface).sendToTarget();
                }
            }
        }
    }

    /**
     * Holds the lock across all modules; scheduleInterfaceChecks takes it again, which Java's
     * reentrant monitors allow.
     */
    void scheduleAllChecks() {
        synchronized (this) {
            for (ModDevice module : devices) {
                scheduleInterfaceChecks(module);
            }
        }
    }

    /**
     * Stores whatever registerFilter returns for the protocol; a protocol with no handler type is
     * only logged.
     */
    private void startProtocolHandler(Protocol protocol) {
        UEventRefCounter filter = createProtocolHandler(protocol);

        if (filter == null) {
            if (DEBUG) Log.i("ModHotplugManager", "No listener for " + protocol);
            return;
        }

        filter = observerManager.registerFilter(filter);
        protocolHandlers.put(protocol, filter);
    }

    /**
     * Releases the protocol's filter from the sniffer and drops the cache entry only when its ref
     * count reaches 0, so the entry stays while other references remain.
     */
    private void stopProtocolHandler(Protocol protocol) {
        ArrayMap<Protocol, UEventRefCounter> cache = protocolHandlers;
        UEventRefCounter filter = cache.get(protocol);

        if (filter != null) {
            observerManager.unregisterFilter(filter);

            if (filter.getRefCount() == 0) {
                cache.remove(protocol);
            }
        } else {
            if (DEBUG) Log.i("ModHotplugManager", "Didn't setup handler for " + protocol);
        }
    }

    /**
     * Maps each protocol to the uevent key its handler matches; protocols not listed yield null,
     * which startProtocolHandler only logs.
     */
    private UEventRefCounter createProtocolHandler(Protocol protocol) {
        UEventRefCounter listener = null;

        switch (protocol) {
            case FIRMWARE:
                listener = new FirmwareListener("SUBSYSTEM=firmware");
                break;
            case VIBRATOR:
                listener = new UEventHotplugHandler("SUBSYSTEM=vibrator", this,
                        Protocol.VIBRATOR, 1);
                break;
            case LOOPBACK:
                listener = new UEventHotplugHandler("SUBSYSTEM=gb_loopback", this,
                        Protocol.LOOPBACK, 1);
                break;
            case LIGHTS:
                listener = new ModUEventListener("SUBSYSTEM=leds", this,
                        Protocol.LIGHTS, false);
                break;
            case I2C:
                listener = new UEventHotplugHandler("SUBSYSTEM=i2c-dev", this,
                        Protocol.I2C, 0);
                break;
            case GPIO:
                listener = new UEventHotplugHandler("SUBSYSTEM=gpio", this,
                        Protocol.GPIO, 1);
                break;
            case HID:
                listener = new UEventHotplugHandler("SUBSYSTEM=input", this,
                        Protocol.HID, 0);
                break;
            case UART:
                listener = new UEventHotplugHandler("SUBSYSTEM=tty", this,
                        Protocol.UART, 0);
                break;
            case CAMERA_EXT:
                listener = new ModUEventListener("SUBSYSTEM=video4linux", this,
                        Protocol.CAMERA_EXT, true);
                break;
            case USB:
                listener = new UEventHotplugHandler("SUBSYSTEM=usb", this,
                        Protocol.USB, 0);
                break;
            case USB_EXT:
                listener = new UsbModListener("EXT_USB_STATE=", this);
                break;
            case PTP:
                listener = new ModUEventListener("POWER_SUPPLY_NAME=gb_ptp", this,
                        Protocol.PTP, false);
                break;
            case SDIO:
                listener = new UEventHotplugHandler("SUBSYSTEM=mmc_host", this,
                        Protocol.SDIO, 0);
                break;
            case MODS_DISPLAY:
                listener = new DisplayUEventHandler("SUBSYSTEM=display", this,
                        Protocol.MODS_DISPLAY, context);
                break;
           case MODS_AUDIO:
                listener = new HotplugAudioHandler("MODALIAS=platform:mods_codec", this, context);
                break;
            case RAW:
                listener = new UEventHotplugHandler("SUBSYSTEM=gb_raw", this, Protocol.RAW, 0);
                break;
            case VENDOR:
                listener = new UEventHotplugHandler("SUBSYSTEM=vendor", this,
                        Protocol.VENDOR, 1);
                break;

        }

        return listener;
    }

    /**
     * Only "add" actions trigger the recheck of firmware interfaces.
     */
    class FirmwareListener extends UEventRefCounter {
        FirmwareListener(String s) {
            super(s);
        }

        @Override
        public void onUevent(UEventObserverWrapper.UEventWrapper info, Handler handler) {
            if ("add".equals(info.get("ACTION"))) {
                handleInterfaceAddPendingFirmware(info, handler);
            }
        }
    }

    /**
     * Queued once by post() and run on the monitor handler; it starts sniffing as soon as
     * user_setup_complete is non-zero. Until then it registers itself once as an observer of that
     * setting and re-runs on each change, unregistering when setup completes.
     */
    private class SetupCompleteObserver extends ContentObserver implements Runnable {
        private boolean registered = false;

        public SetupCompleteObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            run();
        }

        @Override
        public void run() {
            ContentResolver cr = context.getContentResolver();
            boolean setupComplete = Settings.Secure.getInt(cr,
                    "user_setup_complete", 0) != 0;

            if (!setupComplete) {
                if (!registered) {
                    cr.registerContentObserver(Settings.Secure.getUriFor(
                            "user_setup_complete"), true, this);
                    registered = true;
                }
            } else {
                if (registered) {
                    cr.unregisterContentObserver(this);
                    registered = false;
                }
                observerManager.startSniffing();
            }
        }
    }

    /**
     * Runs on the monitor thread; while the recovery log file cannot be read, the handler reposts
     * this runnable every 500 ms. The first six runs (attempts 0 to 5) wait for the file and the
     * seventh goes ahead without it, so the callback is delayed by about three seconds at most.
     */
    void onRecoverySuccess(final UEventObserverWrapper.UEventWrapper info) {
        monitorHandler.post(new Runnable() {
            private int attempts = 0;

            @Override
            public void run() {
                if (attempts++ > 5) {
                    if (DEBUG) Log.e("ModHotplugManager", "onRecoverySuccess: Ignoring " +
                        info + ", maybe not ready?");
                    handleRecoverySuccess(info, monitorHandler, false, this);
                } else {
                    handleRecoverySuccess(info, monitorHandler, true, this);
                }
            }
        });
    }

    /**
     * Proceeds when the file can be read or repost is false. Parsing stops at the first failure
     * and leaves later values at their defaults: a RECOVERY_PID that does not parse yields the
     * parsed retries and vid with pid 0, uid "" and version "". vid and pid are read as decimal
     * here, unlike the hexadecimal sysfs ids.
     */
    private void handleRecoverySuccess(UEventObserverWrapper.UEventWrapper node, Handler handler,
            boolean repost, Runnable self) {
        final String kmsgSysFile = "/sys/class/vendor/mod0/last_dmesg";
        int retries = 0;
        int vid = 0;
        int pid = 0;
        String uid = "";
        String last_fw_version = "";

        if (new File(kmsgSysFile).canRead() || !repost) {
            try {
                retries = Integer.parseInt(node.get("RECOVERY_RETRIES"));
                vid = (int) Long.parseLong(node.get("RECOVERY_VID"));
                pid = (int) Long.parseLong(node.get("RECOVERY_PID"));
                uid = node.get("RECOVERY_UID");
                last_fw_version = node.get("RECOVERY_FW_VERSION");
            } catch (Exception e) {
                if (DEBUG) Log.e("ModHotplugManager", "handleRecoverySuccess: fail to read uevent", e);
            }

            final int finalRetries = retries;
            final int finalVid = vid;
            final int finalPid = pid;
            final String finalUid = uid;
            final String finalLastFwVersion = last_fw_version;
            dispatchHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRecoverySuccess(finalRetries, finalVid, finalPid, finalUid,
                            finalLastFwVersion);
                }
            });
        } else {
            if (DEBUG) Log.e("ModHotplugManager", "handleRecoverySuccess: last_dmesg is NOT ready");
            handler.postDelayed(self, 500);
        }
    }

    /**
     * Posts to the dispatch thread, where handleRecoveryFailure posts the listener call once more.
     */
    void onRecoveryFailure(final UEventObserverWrapper.UEventWrapper info) {
        dispatchHandler.post(new Runnable() {
            private int attempts = 0;

            @Override
            public void run() {
                if (attempts++ > 5) {
                    if (DEBUG) Log.e("ModHotplugManager", "onRecoveryFailure: Ignoring " +
                        info + ", maybe not ready?");
                    handleRecoveryFailure(info, monitorHandler, false, this);
                } else {
                    handleRecoveryFailure(info, monitorHandler, true, this);
                }
            }
        });
    }

    private void handleRecoveryFailure(UEventObserverWrapper.UEventWrapper node, Handler handler,
            boolean repost, Runnable self) {
        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecoveryFailure();
            }
        });
    }

    void onModCommReset(final UEventObserverWrapper.UEventWrapper info) {
        dispatchHandler.post(new Runnable() {
            private int attempts = 0;

            @Override
            public void run() {
                if (attempts++ > 5) {
                    if (DEBUG) Log.e("ModHotplugManager", "onModCommReset: Ignoring " +
                        info + ", maybe not ready?");
                    handleModCommReset(info, monitorHandler, false, this);
                } else {
                    handleModCommReset(info, monitorHandler, true, this);
                }
            }
        });
    }

    /**
     * Same parsing as handleRecoverySuccess with INTERFACE_ID read second, in this order and with
     * no readiness wait; the callback is posted with whatever was parsed.
     */
    private void handleModCommReset(UEventObserverWrapper.UEventWrapper node, Handler handler,
            boolean repost, Runnable self) {
        int recoveryRetries = 0;
        int i2cPortId = 0;
        int vid = 0;
        int pid = 0;
        String uid = "";
        String last_fw_version = "";

        try {
            recoveryRetries = Integer.parseInt(node.get("RECOVERY_RETRIES"));
            i2cPortId = Integer.parseInt(node.get("INTERFACE_ID"));
            vid = (int) Long.parseLong(node.get("RECOVERY_VID"));
            pid = (int) Long.parseLong(node.get("RECOVERY_PID"));
            uid = node.get("RECOVERY_UID");
            last_fw_version = node.get("RECOVERY_FW_VERSION");
        } catch (Exception e) {
            if (DEBUG) Log.e("ModHotplugManager", "handleModCommReset: fail to read uevent", e);
        }

        final int finalRetries = recoveryRetries;
        final int finalPortId = i2cPortId;
        final int finalVid = vid;
        final int finalPid = pid;
        final String finalUid = uid;
        final String finalLastFwVersion = last_fw_version;
        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCommReset(finalRetries, finalPortId, finalVid, finalPid, finalUid,
                        finalLastFwVersion);
            }
        });
    }

    /**
     * The policy tracker that handleInterfaceAdd feeds with modules that expose an SVC interface.
     */
    ModPolicy getTracker() {
        return tracker;
    }
}
