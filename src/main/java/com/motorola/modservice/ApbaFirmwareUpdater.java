/*
 * Runs the update session for an APBA image on top of ModUpdateSession, keeping its bookkeeping in
 * the private "apba" shared preferences. The last check time, the last stored version and the
 * update status, version, size and URI all live there and are written with synchronous commits.
 * The installed version is decoded from the hex firmware version in the mod info. Installation
 * goes through the OTA registry, and the outcome is handed back with installDone. Failure
 * recording, install-success handling and user notices do nothing here.
 */
package com.motorola.modservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.motorola.otalibrary.env.OtaLibraryService;
import com.motorola.otalibrary.shared.DeviceId;

import java.io.InterruptedIOException;

/**
 * Update session for APBA; its state is kept in the "apba" shared preferences.
 */
public class ApbaFirmwareUpdater extends ModUpdateSession {

    public ApbaFirmwareUpdater(Context context,
            ModFirmwareUpdateManager mgr, ModFirmwareLoader loader,
            OtaLibraryService host, ModFirmwareUpdateManager.ModInfo modInfo) {
        super(context, mgr, loader, host, modInfo);
        // Sessions start inactive with autoAdvance on; both fields come from ModUpdateSession.
        active = false;
        autoAdvance = true;
    }

    /**
     * Records the time of the last APBA check.
     */
    @Override
    protected void onCheckStarted() {
        SharedPreferences prefs = otaHost.context.getSharedPreferences("apba", Context.MODE_PRIVATE);
        if (prefs != null) {
            // commit blocks until the write finishes, so the timestamp is saved before this method
            // returns.
            prefs.edit().putLong("last_check", System.currentTimeMillis()).commit();
        } else {
            Log.e("ModFirmwareUpdateMgr", "Cannot save firmware version fr APBA");
        }
    }

    /**
     * Returns the last stored APBA version, or null.
     */
    @Override
     protected String getStoredFirmware() {
        SharedPreferences prefs = otaHost.context.getSharedPreferences("apba", Context.MODE_PRIVATE);
        String version = null;
        if (prefs != null) {
            version = prefs.getString("last_version", null);
        }
        return version;
    }

    /**
     * Stores the APBA version.
     */
    @Override
    protected void setStoredFirmware(String ver) {
        SharedPreferences prefs = otaHost.context.getSharedPreferences("apba", Context.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit().putString("last_version", ver).commit();
        } else {
            Log.e("ModFirmwareUpdateMgr", "Cannot save firmware version fr APBA");
        }
    }

    /**
     * Returns the hex firmware version as "major.minor", taken from the
     * upper bits and the low 16 bits.
     */
    @Override
    protected String getFirmwareVersion() {
        String apbaVersionString = null;
        // With no firmware version in the mod info the method returns null.
        if (modInfo.firmwareVersion != null) {
            // Parses the version as base 16, e.g. "10002" becomes 0x10002 (65538).
            long apbaVersion = Long.valueOf(Long.parseLong(modInfo.firmwareVersion, 16));
            // Everything above the low 16 bits is shifted down as the major number and the low 16
            // bits are the minor: 0x10002 gives major 1 and minor 2, so the result is "1.2".
            int fwv_major = (int)((apbaVersion & 0xFFFFFFFFFFFF0000L) >> 16);
            int fwv_minor = (int)(apbaVersion & 0xFFFF);
            if (debugLogging) {
                Log.d("ModFirmwareUpdateMgr", "APBA version string "
                        + String.format("%d.%d", fwv_major, fwv_minor));
            }
            apbaVersionString = String.format("%d.%d", fwv_major, fwv_minor);
        }
        return apbaVersionString;
    }

    /**
     * No-op for APBA.
     */
    @Override
    protected void onInstallSuccess() {  }

    /**
     * No-op for APBA.
     */
    @Override
    protected void recordFailure() { }

    @Override
    protected String getContextKey() {
        // Joins product name, hex product id and the host's version name, with no separator
        // between the last two, e.g. "Mod", 26 and "2.0" give "Mod-1a2.0".
        return String.format(
            "%s-%x%s",
            modInfo.productName,
            modInfo.productId,
            otaHost.getVersionName());
    }

    /**
     * Installs the downloaded APBA image and reports the result.
     */
    @Override
    protected void onInstallStart() {
        // Starts as EAI_FAIL so that a thrown exception is still reported with a nonzero code.
        int result = OsConstants.EAI_FAIL;
        try {
            // Loads the image at getInstallUri() through the OTA registry; zero means success and
            // any other value is passed on as the error code.
            result = otaHost.otaRegistry.loadApbaFirmware(context, getInstallUri(), true);
            if (result == 0) {
                if (debugLogging) Log.d("ModFirmwareUpdateMgr", " APBA install Done");
                installDone(0);
                // Returning here keeps installDone from being called a second time below.
                return;
            }
        } catch (ErrnoException e) {
            e.printStackTrace();
        } catch (InterruptedIOException e) {
            e.printStackTrace();
        }
        Log.e("ModFirmwareUpdateMgr", " APBA install fail: " + result);
        // Reached on a nonzero result or after either caught exception, so each failure path here
        // reports once.
        installDone(result);
    }

    @Override
    protected boolean hasPendingUpdate() {
        // Always true for APBA, whatever has been stored.
        return true;
    }

    @Override
    public DeviceId createDeviceId(ModFirmwareUpdateManager.ModInfo modInfo) {
        // The device id is built from the mod's serial, through getUid.
        return new DeviceId(getUid());
    }

    @Override
    protected String getUid() {
        return modInfo.serial;
    }

    /**
     * Stores the update status in the APBA shared preferences.
     */
    @Override
    protected void setUiState(int status) {
        // Only the keys that buildStatusValues put into the values are copied, so absent keys keep
        // their earlier stored values.
        ContentValues values = buildStatusValues(status);
        SharedPreferences prefs = otaHost.context.getSharedPreferences("apba", Context.MODE_PRIVATE);
        if (prefs != null) {
            byte state = values.getAsByte("update_status");
            String version = values.getAsString("update_version");
            Long size = values.getAsLong("update_size");
            String uri = values.getAsString("update_uri");
            if (debugLogging) {
                Log.d("ModFirmwareUpdateMgr", "APBA updateStatusInDb " + status + " vid " +
                    modInfo.vendorId
                    + " pid " + modInfo.productId
                    + " uid " + modInfo.uid
                    + " status:" + state
                    + " version:" + version
                    + " size:" + size
                    + " uri:" + uri);
            }

            SharedPreferences.Editor edit = prefs.edit();

            if (values.containsKey("update_status")) {
                // The status byte is widened and stored as an int.
                edit.putInt("update_status", state);
            }
            if (values.containsKey("update_version")) {
                edit.putString("update_version", version);
            }
            if (values.containsKey("update_size")) {
                edit.putLong("update_size", size);
            }
            if (values.containsKey("update_uri")) {
                edit.putString("update_uri", uri);
            }
            edit.commit();
        } else {
            Log.e("ModFirmwareUpdateMgr", "Cannot save firmware version fr APBA");
        }
    }

    @Override
    public int getRetryPhase() {
        return 0;
    }

    @Override
    protected void notifyUser(UpdateNotice n) {

    }
}
