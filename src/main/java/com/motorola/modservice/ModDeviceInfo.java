/*
 * Mutable holder for one mod's identity, manifest data and capabilities, filled in field by field
 * by MotIfcUEventHandler from sysfs files and the parsed manifest, then passed to
 * ModHotplugManager.
 */
package com.motorola.modservice;

import android.util.ArrayMap;

import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;

import java.util.ArrayList;
import java.util.UUID;

class ModDeviceInfo {

    String vendor;

    String product;

    byte[] bic;

    byte[] vc;

    String path;

    /**
     * Numeric last segment of the sysfs path, or -1.
     */
    int busNumber;

    int vid;

    int pid;

    int uniproMid;

    int uniproPid;

    UUID serial;

    String firmwareType;

    /**
     * -1 until the authentication result arrives, then 1 (authenticated) or 0.
     */
    int authStatus = -1;

    /**
     * When the manifest lists the firmware protocol, this points at the device's hotplug file
     * instead.
     */
    String flashModePath;

    String resetPath;

    ArrayList<ModProtocol.Protocol> protocols;

    ArrayMap<Integer, ArrayList<ModProtocol.Protocol>> protocolsBySubclass;

    ArrayMap<Integer, ModDevice.Subclass> subclassByInterface;

    String packageName;

    String minSdk;

    /**
     * Set to -1 when the device is read.
     */
    int baseMode;

    /**
     * Null when the manifest lists no interfaces.
     */
    ArrayList<ModDevice.Subclass> subclasses;

    String rtcSyncPath;

    int capabilityLevel;

    int capabilityReason;

    int capabilityVendor;

    String fwVersion;

    ModDevice.ModCategory category;

    Enum<? extends ModDevice.ModType> type;

    String licenseInfo;

    boolean vendorUpdatesEnabled;

}
