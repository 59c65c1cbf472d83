/*
 * Decides which mods and connections the service works with. addDevice and removeDevice maintain a
 * list of tracked devices guarded by the instance lock. isTracked accepts a device already in that
 * list, matched by getSysPath, or one that exposes an SVC interface, and the static checks accept
 * only CONTROL, AP and SVC protocols or subclasses.
 */
package com.motorola.modservice;

import android.text.TextUtils;
import android.util.Log;

import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;

import java.util.ArrayList;
import java.util.List;

public class ModPolicy {
    /**
     * Guarded by synchronized(this) in each method that reads or changes it.
     */
    private ArrayList<ModDevice> devices;

    private static final boolean DEBUG = ModManagerService.adbInsecure;

    public ModPolicy() {
        devices = new ArrayList<>();
    }

    void addDevice(ModDevice device) {
        synchronized (this) {
            devices.add(device);
        }
    }

    void removeDevice(ModDevice device) {
        synchronized (this) {
            // Removal relies on ModDevice equality, while isTracked matches devices by path.
            devices.remove(device);
        }
    }

    /*
     * Return true if we want to continue with module's interfaces:
     * the module is already tracked or it has an SVC interface.
     */
    boolean isTracked(ModDevice device) {
        // Only the list scan holds the lock; the interface check reads the device alone. An
        // untracked device with a null interface list yields false.
        String path = device.getSysPath();
        synchronized (this) {
            for (ModDevice m : devices) {
                if (TextUtils.equals(path, m.getSysPath())) {
                    return true;
                }
            }
        }

        List<ModDevice.Interface> ifaces = device.getInterfaceList();
        if (ifaces != null) { // if no ifaces we return false
            for (ModDevice.Interface iface : ifaces) {
                if (iface.getSubclass() == ModDevice.Subclass.SVC) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isSvcInterface(ModDevice.Interface iface) {
        if (iface.getSubclass() == ModDevice.Subclass.SVC) {
            return true;
        }
        return false;
    }

    /*
     * Return true if we want to talk to the service over
     * this connection.
     */
    static boolean isPolicyConnection(ModConnection connection) {
        boolean supported = false;
        ModProtocol protocol = connection.getProtocol();
        // A connection without a protocol is rejected, and logged when DEBUG is set.
        if (protocol == null) {
            if (DEBUG) Log.e("ModPolicy", "null protocol for " + connection.getSysPath());
            return supported;
        }

        ModProtocol.Protocol protocolType = protocol.getProtocol();
        supported = isPolicyProtocol(protocolType);
        return supported;
    }

    /**
     * Only CONTROL, AP and SVC protocols are accepted; isPolicySubclass accepts the matching
     * subclasses.
     */
    static boolean isPolicyProtocol(ModProtocol.Protocol protocolType) {
        if (ModProtocol.Protocol.CONTROL == protocolType
                || ModProtocol.Protocol.AP == protocolType
                || ModProtocol.Protocol.SVC == protocolType) {
            return true;
        }
        return false;
    }

    static boolean isPolicySubclass(ModDevice.Subclass subclassType) {
        if (ModDevice.Subclass.CONTROL == subclassType
                || ModDevice.Subclass.AP == subclassType
                || ModDevice.Subclass.SVC == subclassType) {
            return true;
        }
        return false;
    }

}
