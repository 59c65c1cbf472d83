/*
 * Handles kernel uevents for the "mods_interfaces" subsystem, turning each attached mod interface
 * into a ModDeviceInfo and passing the results to ModHotplugManager. Each event is posted to the
 * caller's Handler, so all sysfs reads, including the short retry sleeps, run on that handler's
 * thread. An add reads the manifest and ID files under the device's sysfs directory, checks them
 * against each other and against the vid/pid pair from the mot_bl_vid_pid resource, and ends in
 * postFlashComplete. Every early exit posts a reconnect, and the ID and manifest checks also post
 * postFlashSwitch with EINVAL. Removals and capability changes are forwarded with the device path
 * or bus number.
 */
package com.motorola.modservice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.motorola.fmwkwrapper.UEventObserverWrapper;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;
import com.motorola.mod.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class MotIfcUEventHandler extends UEventRefCounter {
    /**
     * Debug logging is on only when ModManagerService.adbInsecure is set.
     */
    private static final boolean debug = ModManagerService.adbInsecure;
    private ModHotplugManager store;
    private int blVid;
    private int blPid;

    public MotIfcUEventHandler(String name, ModHotplugManager store, Context ctx) {
        super(name);
        this.store = store;
        // The resource array must hold at least two entries: the first is read as a vendor id and
        // the second as a product id.
        int[] ids = ctx.getResources().getIntArray(R.array.mot_bl_vid_pid);
        blVid = ids[0];
        blPid = ids[1];
    }

    @Override
    public void onUevent(final UEventObserverWrapper.UEventWrapper event, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String subsystem = event.get("SUBSYSTEM");
                String action = event.get("ACTION");
                if ("mods_interfaces".equals(subsystem)) {
                    // DEVPATH is relative to sysfs, so "/sys" is prefixed to get a readable
                    // directory.
                    String devPath = "/sys" + event.get("DEVPATH");
                    if ("add".equals(action)) {
                        readModDevice(devPath);
                    } else if ("remove".equals(action)) {
                        onModRemoved(devPath);
                    } else if ("CAPABILITY_CHANGED".equals(event.get("MOD_EVENT"))) {
                        onCapabilityChanged(devPath);
                    }
                }
            }
        });
    }

    @Override
    protected void onIdle() {
        // Only logs; this handler is not expected to drop to zero references.
        if (debug) Log.e("ModMotIfcUEventHandler", "Shouldn't be released.");
    }

    private void readModDevice(String devPath) {
        String manifestPath = devPath + "/manifest";
        String hotplugPath = devPath + "/hotplug";
        String vidPath = devPath + "/vid";
        String pidPath = devPath + "/pid";
        String serialPath = devPath + "/serial";
        String uniproMidPath = devPath + "/unipro_mid";
        String uniproPidPath = devPath + "/unipro_pid";
        ModHotplugManager modHotplugManager = store;
        BufferedInputStream bufferedInputStream = null;
        byte[] manifest = null;
        try {
            boolean firmwareFlagSet;
            int totalRead;
            try {
                // A failed open ends processing with a reconnect request, since no device info is
                // built without the manifest.
                bufferedInputStream = new BufferedInputStream(new FileInputStream(manifestPath));
            } catch (IOException e) {
                Log.e("ModMotIfcUEventHandler", "Failed to read " + manifestPath, e);
                modHotplugManager.postReconnect();
                return;
            }
            byte byteBuff[] = new byte[4096];

            try {
                // A single read of up to 4096 bytes; the manifest is whatever that read returns,
                // copied into an array of exactly that length, and zero or end of stream counts as
                // no data.
                if ((totalRead = bufferedInputStream.read(byteBuff, 0, byteBuff.length)) > 0) {
                    manifest = new byte[totalRead];
                    System.arraycopy(byteBuff, 0, manifest, 0, totalRead);
                } else {
                    Log.e("ModMotIfcUEventHandler", "No data read from " + manifestPath);
                    modHotplugManager.postReconnect();
                    return;
                }
            } catch (IOException e) {
                Log.e("ModMotIfcUEventHandler", "Failed to read " + manifestPath, e);
                modHotplugManager.postReconnect();
                return;
            }
            // Closed as soon as the manifest is copied; the finally block also closes it on the
            // early returns above.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                }
            }
            ModDeviceInfo modDeviceInfo = new ModDeviceInfo();
            modDeviceInfo.path = devPath;
            modDeviceInfo.busNumber = parseSegmentId(devPath);
            // Any id, the serial or the firmware version that stays zero or empty after retries
            // throws IllegalArgumentException, which rejects the device as having invalid IDs.
            try {
                modDeviceInfo.vid = readIdWithRetry(vidPath);
                modDeviceInfo.pid = readIdWithRetry(pidPath);
                modDeviceInfo.uniproMid = readIdWithRetry(uniproMidPath);
                modDeviceInfo.uniproPid = readIdWithRetry(uniproPidPath);
                modDeviceInfo.serial = readUuidWithRetry(serialPath);
                modDeviceInfo.fwVersion = readTextWithRetry(devPath + "/fw_version");
            } catch (IllegalArgumentException e) {
                if (debug) Log.e("ModMotIfcUEventHandler", "Error in reading " + e);
                modHotplugManager.postFlashSwitch(modDeviceInfo, OsConstants.EINVAL, "Invalid IDs");
                modHotplugManager.postReconnect();
                return;
            }
            modDeviceInfo.baseMode = -1;
            int baseModeVid = -1;
            int baseModePid = -1;
            if (!TextUtils.isEmpty(modDeviceInfo.fwVersion)) {
                // fw_version is hex with an optional 0x prefix; the upper 16 bits become the
                // base-mode vid and the low 16 the pid, e.g. "0x12340005" gives 0x1234 and 0x0005.
                int start = modDeviceInfo.fwVersion.startsWith("0x") ? 2 : 0;
                int fwVersion = (int) Long.parseLong(modDeviceInfo.fwVersion.substring(start), 16);
                baseModeVid = (fwVersion >> 16)  & 0xFFFF;
                baseModePid = fwVersion & 0xFFFF;
            }
            String p = devPath;
            // Walks from the device directory up toward the root looking for flashmode and reset
            // files, stopping once both are set or getParent returns null at the root. A file
            // found at one level is replaced if it also exists in a parent visited before both are
            // found.
            do {
                File flashModeFile = new File(p, "flashmode");
                if (flashModeFile.exists()) {
                    modDeviceInfo.flashModePath = p + "/flashmode";
                }
                File resetFile = new File(p, "reset");
                if (resetFile.exists()) {
                    modDeviceInfo.resetPath = p + "/reset";
                }
                if (modDeviceInfo.flashModePath != null && modDeviceInfo.resetPath != null) {
                    break;
                }
                p = new File(p).getParent();
            } while (p != null);
            Bundle manifestAttrs = ManifestParser.parseManifest(manifest);
            if (manifestAttrs == null) {
                if (debug) Log.e("ModMotIfcUEventHandler", "Unable to parse the manifest, aborting...");
                try {
                    // Writes byte 48, the ASCII digit '0', to the hotplug file before rejecting
                    // the manifest.
                    ModFirmwareLoader.writeFlagFile(hotplugPath, (byte) 48);
                } catch (ErrnoException | InterruptedIOException e) {
                    if (debug) Log.e("ModMotIfcUEventHandler", "Unable to write 0 to " + hotplugPath, e);
                }
                modHotplugManager.postFlashSwitch(modDeviceInfo, OsConstants.EINVAL, "Invalid manifest");
                modHotplugManager.postReconnect();
                return;
            }
            int modMode = 0;
            String flashModePath = modDeviceInfo.flashModePath;
            ArrayList<Integer> protocolAry = manifestAttrs.getIntegerArrayList("protocols");
            ArrayList<ModProtocol.Protocol> protocols = new ArrayList();
            if (protocolAry != null) {
                int count = protocolAry.size();
                if (count > 0) {
                    // Stays true unless some listed protocol value equals FIRMWARE; values that
                    // map to INVALID are left out of the list but still checked.
                    firmwareFlagSet = true;
                    for (int i = 0; i < count; i++) {
                        int nextProtocolInt = protocolAry.get(i);
                        ModProtocol.Protocol nextProtocol = ModProtocol.Protocol.toProtocol(nextProtocolInt);
                        if (nextProtocol != ModProtocol.Protocol.INVALID) {
                            protocols.add(nextProtocol);
                        }
                        if (nextProtocolInt == ModProtocol.Protocol.FIRMWARE.getValue()) {
                            firmwareFlagSet = false;
                        }
                    }
                    // A mod that lists the firmware protocol is flashed through its hotplug file
                    if (!firmwareFlagSet) {
                        // Mode 2 is the only non-zero mode set here.
                        modMode = 2;
                        modDeviceInfo.flashModePath = devPath + "/hotplug";
                        flashModePath = modDeviceInfo.flashModePath;
                    }
                }
            }
            int manifestVersionMajor = manifestAttrs.getInt("verma");
            int manifestVersionMinor = manifestAttrs.getInt("vermi");
            // IDs are cross-checked only when the manifest minor version is at least 2;
            // Bundle.getInt returns 0 for a missing key, so a manifest without verma still passes
            // the major test.
            if (manifestVersionMajor >= 0 && manifestVersionMinor >= 2) {
                int manifestVid = manifestAttrs.getInt("vid");
                int manifestPid = manifestAttrs.getInt("pid");
                if (manifestVid != modDeviceInfo.vid || manifestPid != modDeviceInfo.pid) {
                    // A mismatch is tolerated only in mode 2 when the manifest carries exactly the
                    // vid/pid pair from mot_bl_vid_pid; any other mismatch rejects the device.
                    if ((modMode != 2) ||
                        (manifestVid != blVid) || manifestPid != blPid) {
                        if (debug) Log.e("ModMotIfcUEventHandler",
                                "Inconsistent IDs found: manifest (" + manifestVid + ","
                                        + manifestPid + ") vs. GETIDS ("
                                        + modDeviceInfo.vid + ","
                                        + modDeviceInfo.pid + ")");
                        try {
                            ModFirmwareLoader.writeFlagFile(hotplugPath, (byte) 48);
                        } catch (ErrnoException | InterruptedIOException e) {
                            if (debug) Log.e("ModMotIfcUEventHandler", "Unable to write 0 to " + hotplugPath, e);
                        }

                        modHotplugManager.postFlashSwitch(modDeviceInfo, OsConstants.EINVAL, "Inconsistent IDs");
                        modHotplugManager.postReconnect();
                        return;
                    }
                }
            }
            if (modMode == 2) {
                // In mode 2 the hotplug file already serves as the flash path, so no separate
                // hotplug path is passed on.
                hotplugPath = null;
            }
            modDeviceInfo.protocols = protocols;
            modDeviceInfo.packageName = manifestAttrs.getString("package");
            modDeviceInfo.minSdk = manifestAttrs.getString("minSDK");
            modDeviceInfo.vendor = manifestAttrs.getString("vendor");
            modDeviceInfo.product = manifestAttrs.getString("product");
            // Missing or unparsable capability files read as 0.
            modDeviceInfo.capabilityLevel =  readIntFile(devPath + "/capability_level");
            modDeviceInfo.capabilityReason =  readIntFile(devPath + "/capability_reason");
            modDeviceInfo.capabilityVendor =  readIntFile(devPath + "/capability_vendor");

            modDeviceInfo.rtcSyncPath = devPath + "/rtc_sync";
            // rtcSyncPath stays set only when the rtc_sync file exists.
            if (!new File(modDeviceInfo.rtcSyncPath).exists()) {
                modDeviceInfo.rtcSyncPath = null;
            }
            Bundle i2psBundle = manifestAttrs.getBundle("i2ps");
            if (i2psBundle != null) {
                Set<String> keySet = i2psBundle.keySet();
                // Maps each numeric key to its valid protocols; non-numeric keys are skipped, and
                // the map stays null if the manifest has no i2ps bundle.
                modDeviceInfo.protocolsBySubclass = new ArrayMap();
                for (String key : keySet) {
                    try {
                        int subclass = (int) Long.parseLong(key);
                        int[] protocolInts = i2psBundle.getIntArray(key);
                        ArrayList<ModProtocol.Protocol> protocolList = new ArrayList();

                        for (int protInt : protocolInts) {
                            ModProtocol.Protocol protocol = ModProtocol.Protocol.toProtocol(protInt);
                            if (protocol != ModProtocol.Protocol.INVALID) {
                                protocolList.add(protocol);
                            }
                        }
                        modDeviceInfo.protocolsBySubclass.put(subclass, protocolList);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            Bundle i2csBundle = manifestAttrs.getBundle("i2cs");
            if (i2csBundle != null) {
                Set<String> keySet = i2csBundle.keySet();
                // Maps interface numbers to subclasses the same way; unlike ifaces below, no
                // subclass value is filtered out here.
                modDeviceInfo.subclassByInterface = new ArrayMap();
                for (String key : keySet) {
                    try {
                        int iface = (int) Long.parseLong(key);
                        ModDevice.Subclass subclass = ModDevice.Subclass.toSubclass(i2csBundle.getInt(key));
                        modDeviceInfo.subclassByInterface.put(iface, subclass);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            ArrayList<Integer> ifaceAry = manifestAttrs.getIntegerArrayList("ifaces");
            if (ifaceAry != null) {
                int count = ifaceAry.size();
                if (count > 0) {
                    ArrayList<ModDevice.Subclass> subclasses = new ArrayList<>();

                    // UNKNOWN and policy subclasses are dropped; subclasses stays null when ifaces
                    // is absent or empty.
                    for (int i = 0; i < count; i++) {
                        int nextIfaceInt = ifaceAry.get(i);
                        ModDevice.Subclass nextSubclass = ModDevice.Subclass.toSubclass(nextIfaceInt);
                        if (nextSubclass != ModDevice.Subclass.UNKNOWN) {
                            if (!ModPolicy.isPolicySubclass(nextSubclass)) {
                                subclasses.add(nextSubclass);
                            }
                        }
                    }
                    modDeviceInfo.subclasses = subclasses;
                }
            }
            modDeviceInfo.bic = manifestAttrs.getByteArray("bic");
            modDeviceInfo.vc = manifestAttrs.getByteArray("vc");
            modDeviceInfo.licenseInfo = manifestAttrs.getString("li");
            int categoryId = manifestAttrs.getInt("category");
            // Ids of 255 and above leave category and type null, and a type is only looked up
            // under a known category.
            modDeviceInfo.category = categoryId < 255 ? ModDevice.ModCategory.valueOf(categoryId) : null;
            if (modDeviceInfo.category != null) {
                int typeId = manifestAttrs.getInt("type");
                modDeviceInfo.type = typeId < 255 ? modDeviceInfo.category.getType(typeId) : null;
            } else {
                modDeviceInfo.type = null;
            }
            String isVendorUpdateSupported = Utils.readFile(devPath + "/vendor_updates");
            // Vendor updates are enabled only when the file reads exactly "yes".
            boolean isVendorUpdated = isVendorUpdateSupported != null && isVendorUpdateSupported.equals("yes");
            modDeviceInfo.vendorUpdatesEnabled = isVendorUpdated;
            if (debug) Log.i("ModMotIfcUEventHandler", "The current MOD mode is " + modMode);
            // Hands the finished info, mode, flash path, base-mode ids, raw manifest bytes,
            // hotplug path and parsed attributes to the hotplug manager.
            modHotplugManager.postFlashComplete(modDeviceInfo, modMode, flashModePath,
                    baseModeVid, baseModePid, manifest, hotplugPath, manifestAttrs);
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {}
            }
        }
    }

    private void onModRemoved(String deviceSysfsPath) {
        store.postInterfaceRemoved(deviceSysfsPath);
    }

    private void onCapabilityChanged(String deviceSysfsPath) {
        // Only the bus number and the capability values are sent, read the same way as on add.
        short busNum = parseSegmentId(deviceSysfsPath);
        int capabilityLevel = readIntFile(deviceSysfsPath + "/capability_level");
        int capabilityReason = readIntFile(deviceSysfsPath + "/capability_reason");
        int capabilityVendor = readIntFile(deviceSysfsPath + "/capability_vendor");
        store.postCapabilityChange(busNum, capabilityLevel, capabilityReason, capabilityVendor);
    }

    private int readIntFile(String path) {
        try {
            String value = Utils.readFile(path);
            if (value != null) {
                // Long.decode accepts decimal, 0x or # hex and leading-zero octal, e.g. "0x10"
                // gives 16, and the cast keeps the low 32 bits. A null read or a parse failure
                // returns 0, which the id reader treats as not ready.
                return (int)(long)Long.decode(value);
            }
        } catch (NumberFormatException e) {
            Log.e("ModMotIfcUEventHandler", "Unable to read from " + path);
        }
        return 0;
    }

    private UUID readUuidFile(String path) {
        BigInteger big = Utils.readBigIntegerFromFile(path);
        // Bits 64 and up form the high half and the low 64 bits the low half, e.g. 2^64 + 5 gives
        // halves 1 and 5.
        long uuidMsb = big.shiftRight(64).longValue();
        long uuidLsb = big.longValue();
        return new UUID(uuidMsb, uuidLsb);
    }

    private short parseSegmentId(String devicePath) {
        short busNumber = -1;
        try {
            int idx = devicePath.lastIndexOf('/');
            if (idx != -1) {
                // E.g. a path ending in "/3" gives 3; a missing slash or a non-numeric segment
                // leaves -1.
                busNumber = Short.parseShort(devicePath.substring(idx + 1));
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        return busNumber;
    }

    private int readIdWithRetry(String idPath) throws IllegalArgumentException {
        int id = 0;
        // Retries a few times since the sysfs entry may not be ready yet
        for (int i = 0; i < 5; i++) {
            // Zero means missing or unreadable and triggers another try: up to five reads with a
            // 20 ms sleep after each failure, about 100 ms at worst.
            id = readIntFile(idPath);
            if (id != 0)
                break;

            if (debug) Log.w("ModMotIfcUEventHandler", "Wait and retrying as it might not be ready yet.");
            try {
                // An interrupt only cuts this sleep short; the loop still continues.
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        if (id == 0) {
            // The path becomes the exception message, which readModDevice logs.
            throw new IllegalArgumentException(idPath);
        }
        return id;
    }

    private UUID readUuidWithRetry(String serialPath) throws IllegalArgumentException {
        // A UUID with both halves zero is treated as not ready and retried like the ids.
        UUID uuid = new UUID(0L, 0L);
        UUID tempUuid = uuid;

        for (int i = 0; i < 5; i++) {
            tempUuid = readUuidFile(serialPath);
            if (!uuid.equals(tempUuid))
                break;
            if (debug) Log.w("ModMotIfcUEventHandler", "Wait and retrying as it might not be ready yet.");
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        if (uuid.equals(tempUuid)) {
            throw new IllegalArgumentException(serialPath);
        }
        return tempUuid;
    }

    private String readTextWithRetry(String path) throws IllegalArgumentException {
        String value = null;
        for (int i = 0; i < 5; i++) {
            value = Utils.readFile(path);
            // Null or empty text counts as not ready and is retried like the ids.
            if (!TextUtils.isEmpty(value))
                break;
            if (debug) Log.w("ModMotIfcUEventHandler", "Wait and retrying as it might not be ready yet.");
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException(path);
        }
        return value;
    }
}
