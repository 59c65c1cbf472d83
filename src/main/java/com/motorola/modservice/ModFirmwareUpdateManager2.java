/*
 * Implements the ModUpdateSession hooks by keeping per-mod firmware update state in the mod
 * content provider and broadcasting progress as intents. Each database hook selects the row whose
 * vid, pid and uid match this session's modInfo. The hooks read and write the last check time, the
 * stored firmware version, the update status, the fail code and the retry phase. setUiState and
 * notifyUser also send intents that carry the mod's identity, restricted to the internal
 * permission and addressed to the user from CurrentUserHandle.get().
 */
package com.motorola.modservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.ParcelUuid;
import android.util.Log;

import com.motorola.mod.ModContract;
import com.motorola.mod.ModManager;
import com.motorola.modservice.CurrentUserHandle;
import com.motorola.otalibrary.env.OtaLibraryService;
import com.motorola.otalibrary.shared.DeviceId;

import java.util.UUID;

/**
 * When no row matches, reads return defaults (a null version, status 0, retry phase 0), and the
 * updates match no row.
 */
public class ModFirmwareUpdateManager2 extends ModUpdateSession {

  public ModFirmwareUpdateManager2(Context context, ModFirmwareUpdateManager otaHost,
      ModFirmwareLoader module, OtaLibraryService service, ModFirmwareUpdateManager.ModInfo modInfo) {
    super(context, otaHost, module, service, modInfo);
  }

  /**
   * Throws NullPointerException if modInfo.uid is null.
   */
  @Override
  protected String getUid() {
    return modInfo.uid.toString();
  }

  @Override
  protected void onCheckStarted() {
    // String concatenation writes vid and pid in signed decimal, so a pid of -1 is matched as
    // "-1", while createDeviceId writes the same pid unsigned.
    final String whereArgs[] = {
        "" + modInfo.vendorId,
        "" + modInfo.productId,
        getUid()
    };

    ContentValues values = new ContentValues();
    // Records the start of the check in epoch milliseconds.
    values.put("last_update_check", System.currentTimeMillis());
    context.getContentResolver().update(ModContract.CONTENT_URI_MOD, values,
        "vid=? and pid=? and uid=?", whereArgs);
  }

  @Override
  protected String getStoredFirmware() {
    final String clmns[] = {"fw_version"};
    final String whereArgs[] = {
        "" + modInfo.vendorId,
        "" + modInfo.productId,
        modInfo.uid.toString()
    };
    String fwVersion = null;
    Cursor cursor =
        context.getContentResolver().query(ModContract.CONTENT_URI_MOD, clmns,
            "vid=? and pid=? and uid=?",
            whereArgs, null);

    // Only the first matching row is read. A null cursor or an empty result leaves the version
    // null.
    if (cursor != null && cursor.getCount() != 0) {
      cursor.moveToFirst();
      fwVersion = cursor.getString(0);
    }

    if (cursor != null) {
      cursor.close();
    }

    return fwVersion;
  }

  @Override
  protected void setStoredFirmware(String stored) {
    final String whereArgs[] = {
        "" + modInfo.vendorId,
        "" + modInfo.productId,
        modInfo.uid.toString()
    };

    ContentValues values = new ContentValues();
    values.put("fw_version", stored);
    context.getContentResolver().update(ModContract.CONTENT_URI_MOD, values,
        "vid=? and pid=? and uid=?", whereArgs);
  }

  @Override
  protected void setUiState(int status) {
    final String whereArgs[] = {
        "" + modInfo.vendorId,
        "" + modInfo.productId,
        modInfo.uid.toString()
    };
    // The previous status has to be read before the update below overwrites it, so that the
    // broadcast can report both the old and the new value.
    int prevStatus = getStoredUpdateStatus();
    // The columns written come from the inherited buildStatusValues.
    ContentValues values = buildStatusValues(status);
    if (debugLogging)
      Log.d("ModFirmwareUpdateMgr", "updateStatusInDb prevStatus:" + prevStatus + " currStatus:" + status + " vid " +
          modInfo.vendorId + " pid " +
          modInfo.productId + " uid " + modInfo.uid);

    context.getContentResolver().update(ModContract.CONTENT_URI_MOD,
        values,
        "vid=? and pid=? and uid=?",
        whereArgs);
    // Listeners receive the transition as a pair, for example fmw_update_status_prev 2 and
    // fmw_update_status_curr 3.
    Intent intent = new Intent("com.motorola.mod.action.FMW_UPDATE_STATUS");
    intent.putExtra("pid", modInfo.productId);
    intent.putExtra("vid", modInfo.vendorId);
    intent.putExtra("uid", new ParcelUuid(modInfo.uid));
    intent.putExtra("fmw_update_status_curr", status);
    intent.putExtra("fmw_update_status_prev", prevStatus);
    context.sendBroadcastAsUser(intent, CurrentUserHandle.get(),
            "com.motorola.mod.permission.MOD_INTERNAL");
  }

  protected int getStoredUpdateStatus() {
    final String clmns[] = {"update_status"};
    final String whereArgs[] = {
        "" + modInfo.vendorId,
        "" + modInfo.productId,
        modInfo.uid.toString()
    };
    // Stays 0 when the query returns no row or a null cursor.
    int status = 0;
    Cursor cursor = context.getContentResolver().query(ModContract.CONTENT_URI_MOD, clmns,
        "vid=? and pid=? and uid=?",
          whereArgs, null);
    if (cursor != null && cursor.getCount() > 0) {
      cursor.moveToFirst();
      status = cursor.getInt(cursor.getColumnIndex("update_status"));
    }

    if (cursor != null) {
      cursor.close();
    }

    return status;
  }


  /**
   * Starting an install changes nothing in the database.
   */
  @Override
  protected void onInstallStart() {
  }

  @Override
  protected void onInstallSuccess() {
    if (debugLogging)
      Log.d("ModFirmwareUpdateMgr", "Resetting FailCode ");

    final String whereArgs[] = {
        "" + modInfo.vendorId,
        "" + modInfo.productId,
        modInfo.uid.toString()
    };

    ContentValues values = new ContentValues();
    // Replaces any code stored by recordFailure with the literal "None" once an install succeeds.
    values.put("update_fail_code",
        "None");

    context.getContentResolver().update(ModContract.CONTENT_URI_MOD, values,
        "vid=? and pid=? and uid=?", whereArgs);
  }

  @Override
  protected void recordFailure() {
    if (debugLogging)
      Log.d("ModFirmwareUpdateMgr", "Saving FailCode " + failureCode);

    final String whereArgs[] = {
        "" + modInfo.vendorId,
        "" + modInfo.productId,
        modInfo.uid.toString()
    };

    ContentValues values = new ContentValues();
    values.put("update_fail_code",
        failureCode);

    context.getContentResolver().update(ModContract.CONTENT_URI_MOD, values,
        "vid=? and pid=? and uid=?", whereArgs);
  }

  @Override
  protected DeviceId createDeviceId(ModFirmwareUpdateManager.ModInfo modInfo) {
    DeviceId deviceId = null;

    // Without modInfo or its uid no fingerprint can be built, so the method returns null and only
    // writes a debug line.
    if (modInfo != null && modInfo.uid != null) {
      // Masking with 0xFFFFFFFFL reads each id as an unsigned 32-bit value, and the product id
      // comes before the vendor id. For pid 2 and vid -1 the fingerprint starts "2-4294967295-",
      // followed by the uid in upper case.
      String fingerprint =
              String.format("%s-%s-%s",
                      Long.toString(modInfo.productId & 0xFFFFFFFFL),
                      Long.toString(modInfo.vendorId & 0xFFFFFFFFL),
                      modInfo.uid.toString().toUpperCase());

      deviceId = new DeviceId(fingerprint);
    } else {
      if (debugLogging) {
        Log.d("ModFirmwareUpdateMgr", "createDeviceId failed for " + (modInfo != null ? modInfo.uid : null));
      }
    }
    return deviceId;
  }

  @Override
  protected boolean hasPendingUpdate() {
    // Checks attachment by vendor and product id only, so any attached mod with the same vid and
    // pid counts, whatever its uid.
    return otaHost.isModAttached(modInfo.vendorId, modInfo.productId);
  }

  public UUID getModUuid() {
    return (modInfo != null) ? modInfo.uid : null;
  }

  @Override
  protected void notifyUser(UpdateNotice notice) {
    // A notice without a case here leaves the intent null, and then nothing is broadcast.
    Intent intent = null;
    switch (notice) {
      case NOTIFY_CHECK_UPDATE_ERROR:
        intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_CHECK_UPDATE_ERROR");
        break;
      case NOTIFY_DOWNLOAD_NETWORK_ERROR:
        intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_DOWNLOAD_STATUS");
        intent.putExtra("status",
                ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_NETWORK);
        break;
      case NOTIFY_CONTENT_UPDATE_FAILED:
        // The reason extra separates a failed content update (1) from one cancelled because of
        // multiple sessions (2).
        intent = new Intent("com.motorola.mod.action.MOD_FW_UPDATE_CANCELLED");
        intent.putExtra("reason", 1);
        break;
      case NOTIFY_CONTENT_UPDATE_CANCELLED_BY_MULTIPLE_SESSIONS:
        intent = new Intent("com.motorola.mod.action.MOD_FW_UPDATE_CANCELLED");
        intent.putExtra("reason", 2);
        break;
      case NOTIFY_DOWNLOAD_WIFI_ERROR:
        intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_DOWNLOAD_STATUS");
        intent.putExtra("status",
                ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_NO_WIFI);
        break;
      case NOTIFY_DOWNLOAD_FAIL:
        intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_DOWNLOAD_STATUS");
        intent.putExtra("status",
                ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL);
        break;
      case NOTIFY_DOWNLOAD_FAIL_CANCELLED_BY_SERVER:
        intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_DOWNLOAD_STATUS");
        intent.putExtra("status",
                ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_CANCELLED);
        break;
      case NOTIFY_DOWNLOAD_IN_PROGRESS:
        intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_DOWNLOAD_STATUS");
        intent.putExtra("status",
                ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_IN_PROGRESS);
        intent.putExtra("size", contentSize);
        intent.putExtra("percent", downloadProgress);
        intent.putExtra("size", contentSize);
        break;
      case NOTIFY_DOWNLOAD_DONE:
        intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_DOWNLOAD_STATUS");
        // Requires installUri to be set before this notice is sent, because toString is called on
        // it directly.
        intent.putExtra("firmware_uri", installUri.toString());
        intent.putExtra("status",
                ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_DONE);
        break;
      case NOTIFY_DOWNLOAD_FAIL_INSUFFICIENT_SPACE:
        intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_DOWNLOAD_STATUS");
        intent.putExtra("status",
                ModManager.FirmwareDownloadStatus.DOWNLOAD_STATUS_FAIL_INSUFFICIENT_SPACE);
        break;
      case NOTIFY_UPDATE_AVAILABLE:
        intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_AVAILABLE");
        // Both the available and the not-available results use this action, told apart by code 0
        // or 1. Only the available case carries release notes, size, version and the mandatory
        // flag.
        intent.putExtra("code", 0);
        intent.putExtra("release_notes", releaseNotes);
        intent.putExtra("size", contentSize);
        intent.putExtra("version", contentVersion);
        intent.putExtra("isMandatory", mandatory);
        break;
      case NOTIFY_UPDATE_NOT_AVAILABLE:
        intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_AVAILABLE");
        intent.putExtra("code", 1);
        break;
      case NOTIFY_UPDATE_CANCELLED:
        intent = new Intent("com.motorola.mod.action.MOD_FW_UPDATE_CANCEL_STATUS");
        intent.putExtra("code", 0);
        break;
      case NOTIFY_UPDATE_CANCEL_FAILED:
        intent = new Intent("com.motorola.mod.action.MOD_FW_UPDATE_CANCEL_STATUS");
        intent.putExtra("code", 1);
        break;
    }
    // Every broadcast intent also receives the mod's identity and names, so receivers can tell
    // which mod it concerns.
    if (intent != null) {
      intent.putExtra("vid", modInfo.vendorId);
      intent.putExtra("pid", modInfo.productId);
      intent.putExtra("uid", new ParcelUuid(modInfo.uid));
      intent.putExtra("vendor", modInfo.vendorName);
      intent.putExtra("product", modInfo.productName);
      // Download-status intents carry no code extra, so their log line shows -1.
      if (debugLogging)
        Log.d("ModFirmwareUpdateMgr", "notifying " + intent.getAction() + " result:" + intent.getIntExtra(
                "code", -1));

      context.sendBroadcastAsUser(intent, CurrentUserHandle.get(),
              "com.motorola.mod.permission.MOD_INTERNAL");
    }
  }

  @Override
  public int getRetryPhase() {
    final String clmns[] = {"update_retry_phase"};
    // Runs the query through the host's context rather than this session's own context.
    final String uid = modInfo.uid.toString();
    final String estimateArgs[] = {
            String.valueOf(modInfo.vendorId),
            String.valueOf(modInfo.productId), uid
    };
    int status = 0;
    Cursor cursor =
            otaHost.context.getContentResolver().query(ModContract.CONTENT_URI_MOD,
                    clmns, "vid=? and pid=? and uid=?", estimateArgs, null);
    if (cursor != null && cursor.getCount() != 0) {
      cursor.moveToFirst();
      // Stays 0 when no row matches.
      status = cursor.getInt(cursor.getColumnIndex("update_retry_phase"));
    }

    if (cursor != null) {
      cursor.close();
    }
    return status;
  }

  /**
   * Returns true while the session is in recovery or waiting for battery during recovery, or when
   * the stored retry phase is 3. Because of short-circuit evaluation, the database is queried only
   * when the state is not RECOVERY.
   */
  public boolean cancelConflictingSessions() {
    return (state == UpdateState.RECOVERY ||
            getRetryPhase() == 3 ||
            state == UpdateState.RECOVERY_WAITING_FOR_BATTERY);
  }
}
