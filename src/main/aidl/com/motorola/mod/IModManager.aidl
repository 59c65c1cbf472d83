package com.motorola.mod;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import com.motorola.mod.IModAuthenticator;
import com.motorola.mod.IModListener;
import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModInterfaceDelegation;

interface IModManager {
    boolean registerModListener(IModListener listener, in int[] key);
    List<ModDevice> getModList(in int[] key, boolean enabled);
    IModAuthenticator getAuthenticator();
    List<ModConnection> getConnectionsByDevice(in ModDevice mod);
    int requestUpdateFirmware(in ModDevice mod, in List<Uri> uris);
    void checkForModFirmwareUpdates(int pid, int vid, String uid, boolean userTriggered);
    void downloadModFirmware(int pid, int vid, String uid, boolean wifiOnly);
    void cancelModFirmwareUpdate(int pid, int vid, String uid);
    int getDownloadPercent(int pid, int vid, String uid);
    int installOtaPackage(in ModDevice mod, in Uri otaPackage, boolean installFromBackup);
    void changeDownloadPreference(int pid, int vid, String uid, boolean wifiOnly);
    ParcelFileDescriptor openModInterface(in ModInterfaceDelegation delegation, int flags);
    List<ModInterfaceDelegation> getModInterfaceDelegationsByProtocol(in ModDevice mod, int protocolVal);
    IBinder getClassManager(in ModDevice device, int classId);
    boolean initSetupComplete(in ModDevice mod);
    boolean setCurrentLimit(in ModDevice mod, int limit);
    boolean setUsbPriority(int value);
    void reset(in ModDevice mod);
    int[] getSupportedProtocols();
    boolean isProtocolSupported(int protocolNum);
}
