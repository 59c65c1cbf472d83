/*
 * Wraps the mod service's IModManager binder for client code. Static helpers compute protocol sets
 * and match them against filter keys. Instance methods forward the mod list, listener, class
 * manager, OTA install, reset and firmware download calls to the service. Each registered
 * ModListener is wrapped once in a ListenerTransport stub, kept in a map so the same binder object
 * is handed back when the listener is unregistered. Class managers come back as ModBattery or
 * ModCamera objects that turn each call into a binder call.
 */
package com.motorola.mod;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;
import android.util.ArraySet;

import java.util.List;
import java.util.UUID;

/**
 * Client of the mod service's IModManager binder.
 */
public class ModManager {

    /**
     * The service to bind with action com.motorola.mod.action.BIND_MANAGER.
     */
    public static final ComponentName MOD_SERVICE_NAME = new ComponentName(
            "com.motorola.modservice", "com.motorola.modservice.ModManagerService");

    /**
     * The mod platform SDK version, major * 100 + minor.
     */
    private static final int MOD_PLATFORM_SDK_VERSION = 105;

    /**
     * A key entry matching every protocol.
     */
    private static final int ANY_PROTOCOL = 256;

    public enum FirmwareDownloadStatus {
        DOWNLOAD_STATUS_IN_PROGRESS,
        DOWNLOAD_STATUS_DONE,
        DOWNLOAD_STATUS_FAIL,
        DOWNLOAD_STATUS_FAIL_NO_WIFI,
        DOWNLOAD_STATUS_FAIL_NETWORK,
        DOWNLOAD_STATUS_FAIL_CANCELLED,
        DOWNLOAD_STATUS_FAIL_INSUFFICIENT_SPACE
    }

    private final IModManager service;
    /**
     * Maps each caller's listener to its transport; every access synchronizes on the map itself.
     */
    private final ArrayMap<ModListener, ListenerTransport> listeners = new ArrayMap<>();

    public ModManager(Context context, IModManager service) {
        this.service = service;
    }

    /**
     * 105 reads as major 1, minor 5 under the major * 100 + minor rule.
     */
    public static int getModPlatformSDKVersion() {
        return MOD_PLATFORM_SDK_VERSION;
    }

    /**
     * The values of the protocols the mod declares, or null when it declares none.
     */
    public static ArraySet<Integer> getDeclaredProtocols(ModDevice device) {
        // A null device, or a device with no declared list, gives null. intersectProtocol treats
        // null as matching nothing but the any-protocol entry.
        if (device == null || device.getDeclaredProtocols() == null) {
            return null;
        }
        ArraySet<Integer> protocols = new ArraySet<>();
        for (ModProtocol.Protocol protocol : device.getDeclaredProtocols()) {
            protocols.add(protocol.getValue());
        }
        return protocols;
    }

    /**
     * True when key holds 256 (any protocol) or one of the protocols.
     */
    public static boolean intersectProtocol(ArraySet<Integer> protocols, int[] key) {
        // Example: key {256} matches even a null set; key {3, 7} against the set {7} matches on 7;
        // an empty key never matches.
        for (int protocol : key) {
            if (protocol == ANY_PROTOCOL || (protocols != null && protocols.contains(protocol))) {
                return true;
            }
        }
        return false;
    }

    /**
     * With enabled, only the mods with an enabled connection; otherwise every known mod.
     */
    public List<ModDevice> getModList(boolean enabled) throws RemoteException {
        // The single any-protocol key lets the enabled flag alone filter the list.
        return service.getModList(new int[]{ANY_PROTOCOL}, enabled);
    }

    /**
     * Registers the listener for the mods with any protocol of key; a null key unregisters it.
     * False when the service refused or could not be reached.
     */
    public boolean registerModListener(ModListener listener, int[] key) {
        // The transport is looked up first, so that unregistering passes the same stub object that
        // registration handed to the service.
        ListenerTransport transport;
        synchronized (listeners) {
            transport = listeners.get(listener);
            if (transport == null) {
                transport = new ListenerTransport(listener);
                listeners.put(listener, transport);
            }
            // With a null key the entry leaves the map, but the transport is still sent. The
            // service thus receives the binder it already knows, together with a null key.
            if (key == null) {
                listeners.remove(listener);
            }
        }
        // The service call runs outside the lock, so other registrations are not held up by it; a
        // RemoteException yields false.
        try {
            return service.registerModListener(transport, key);
        } catch (RemoteException e) {
            return false;
        }
    }

    public <T> T getClassManager(Class<T> cls) {
        return getClassManager(null, cls);
    }

    /**
     * The ModBattery or ModCamera of the device, or of the first enabled mod that has one when
     * device is null. Null when there is none.
     */
    public <T> T getClassManager(ModDevice device, Class<T> cls) {
        ModProtocol.Protocol[] protocols;
        // Each class maps to the protocols to try, in order. ModBattery tries BATTERY and then
        // PTP, ModCamera tries only CAMERA_EXT, and any other class returns null at once.
        if (cls == ModBattery.class) {
            protocols = new ModProtocol.Protocol[]{ModProtocol.Protocol.BATTERY,
                    ModProtocol.Protocol.PTP};
        } else if (cls == ModCamera.class) {
            protocols = new ModProtocol.Protocol[]{ModProtocol.Protocol.CAMERA_EXT};
        } else {
            return null;
        }
        // A RemoteException from any lookup ends the whole search, and the method returns null
        // without trying the remaining protocols.
        try {
            for (ModProtocol.Protocol protocol : protocols) {
                ModDevice dev = device;
                // With no device given, each protocol picks the first mod that getModList returns
                // for that protocol alone with enabled set. The BATTERY and PTP lookups may
                // therefore pick different mods.
                if (dev == null) {
                    List<ModDevice> mods = service.getModList(new int[]{protocol.getValue()}, true);
                    dev = mods == null || mods.isEmpty() ? null : mods.get(0);
                }
                IBinder binder = dev == null ? null : service.getClassManager(dev, protocol.getValue());
                // The first non-null binder wins, and later protocols are not tried.
                if (binder != null) {
                    return cls.cast(cls == ModBattery.class ? battery(binder) : camera(binder));
                }
            }
        } catch (RemoteException e) {
            // no class manager
        }
        return null;
    }

    /**
     * Adapts the IModBattery binder to ModBattery. RemoteException.rethrowFromSystemServer turns
     * each binder failure into an unchecked exception, since the abstract methods declare no
     * checked exceptions.
     */
    private static ModBattery battery(IBinder binder) {
        final IModBattery battery = IModBattery.Stub.asInterface(binder);
        return new ModBattery() {
            @Override
            public int getIntProperty(int propertyId) {
                try {
                    return battery.getIntProperty(propertyId);
                } catch (RemoteException e) {
                    throw e.rethrowFromSystemServer();
                }
            }

            @Override
            public void setIntProperty(int propertyId, int value) {
                try {
                    battery.setIntProperty(propertyId, value);
                } catch (RemoteException e) {
                    throw e.rethrowFromSystemServer();
                }
            }
        };
    }

    /**
     * The same adaptation for IModCamera's single getProperty call.
     */
    private static ModCamera camera(IBinder binder) {
        final IModCamera camera = IModCamera.Stub.asInterface(binder);
        return new ModCamera() {
            @Override
            public String getProperty(String propertyName) {
                try {
                    return camera.getProperty(propertyName);
                } catch (RemoteException e) {
                    throw e.rethrowFromSystemServer();
                }
            }
        };
    }

    /**
     * otaPackage null installs the package already downloaded for the mod.
     */
    public int installOtaPackage(ModDevice device, Uri otaPackage, boolean fromBackup)
            throws RemoteException {
        return service.installOtaPackage(device, otaPackage, fromBackup);
    }

    public void reset(ModDevice device) throws RemoteException {
        service.reset(device);
    }

    public void checkForModFirmwareUpdate(int pid, int vid, UUID uid, boolean userTriggered)
            throws RemoteException {
        // The UUID goes to the service as its string form, so uid must be non-null; pid and vid
        // are passed in the order given.
        service.checkForModFirmwareUpdates(pid, vid, uid.toString(), userTriggered);
    }

    public void downloadModFirmware(int pid, int vid, UUID uid, boolean wifiOnly)
            throws RemoteException {
        // uid is converted to a string as in checkForModFirmwareUpdate, and wifiOnly passes
        // straight through.
        service.downloadModFirmware(pid, vid, uid.toString(), wifiOnly);
    }

    public void cancelModFirmwareUpdate(int pid, int vid, UUID uid) throws RemoteException {
        service.cancelModFirmwareUpdate(pid, vid, uid.toString());
    }

    public void changeDownloadPreference(int pid, int vid, UUID uid, boolean wifiOnly)
            throws RemoteException {
        service.changeDownloadPreference(pid, vid, uid.toString(), wifiOnly);
    }

    /**
     * Hands the service's IModListener calls to a ModListener.
     */
    private static class ListenerTransport extends IModListener.Stub {
        /**
         * Each callback runs on the thread the binder call arrives on; nothing here posts to
         * another thread.
         */
        private final ModListener listener;

        ListenerTransport(ModListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDeviceHotplug(ModDevice device, boolean connected) {
            listener.onDeviceHotplug(device, connected);
        }

        @Override
        public void onInterfaceUpDown(ModDevice device, ModDevice.Interface iface, boolean up) {
            listener.onInterfaceUpDown(device, iface, up);
        }

        @Override
        public void onConnectionStatusChanged(ModDevice device, ModConnection connection) {
            listener.onConnectionStatusChanged(device, connection);
        }

        @Override
        public void onLinuxDeviceChanged(ModDevice device, ModInterfaceDelegation delegation,
                boolean attached) {
            listener.onLinuxDeviceChanged(device, delegation, attached);
        }

        /**
         * The binder interface names the two enumeration callbacks onEnumerationDoneD and
         * onEnumerationDoneI, and both map onto the overloaded onEnumerationDone.
         */
        @Override
        public void onEnumerationDoneD(ModDevice device) {
            listener.onEnumerationDone(device);
        }

        @Override
        public void onEnumerationDoneI(ModDevice device, ModDevice.Interface iface,
                boolean success) {
            listener.onEnumerationDone(device, iface, success);
        }

        @Override
        public void onCapabilityChanged(ModDevice device) {
            listener.onCapabilityChanged(device);
        }
    }
}
