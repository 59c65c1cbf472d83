/*
 * Static helpers that move OTA status through the library in two ways: package-scoped broadcasts
 * built by the send* methods and read back by the *FromIntent getters, and direct calls on the
 * client callback held by OtaLibraryService. Every internal receiver is registered through one
 * shared helper, so each filter gets the same export restriction. All download reports pass
 * through sendUpdateDownloadStatus; its overloads only fix the status, the error code and the
 * progress figures. getStatus turns free-form failure text into a status name by searching it for
 * the key constants.
 */
package com.motorola.otalibrary.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.motorola.otalibrary.ClientCallback;
import com.motorola.otalibrary.Permissions;
import com.motorola.otalibrary.env.OtaLibraryService;
import com.motorola.otalibrary.env.SchedulePolling;
import com.motorola.otalibrary.env.WifiDiscoverManager;
import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.CheckResponse;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DeviceId;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.shared.UpdateFailureInfo;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Holds no state of its own. Shared state is reached only through
 * OtaLibraryService.getClientCallback and the getInstance accessors of the polling and Wi-Fi
 * managers.
 */
public final class OtaLibraryUtils {
    /**
     * The public keys are substrings of failure text, so callers can build messages that getStatus
     * will recognise. Matching uses String.contains and is case-sensitive.
     */
    public static final String KEY_DOWNLOAD_ERROR = "runtimeexception";
    public static final String KEY_DATA_OUT_OF_SPACE = "not enough free space on /data";
    public static final String KEY_UPDATE_CANCELLED = "user declined to accept the upgrade";
    public static final String KEY_PACKAGE_NOT_IN_CACHE = "file not found in device cache";
    public static final String KEY_OTA_CANCELED_BY_SERVER = "OTA cancelled by server";

    /**
     * The private keys are read only by getStatus. Changing any of these texts changes which
     * failure messages map to which status.
     */
    private static final String KEY_CACHE_OUT_OF_SPACE = "needed a cache space of";
    private static final String KEY_SHA1_FAILURE = "doesn't have any of expected sha1 sums";
    private static final String KEY_DONT_BOTHER_WINDOW = "User has already declined this package";
    private static final String KEY_LOW_BATTERY = "battery low";
    private static final String KEY_FINGERPRINT_MISMATCH = "Fingerprint mismatch";
    private static final String KEY_VERSION_NOT_ACCEPTABLE = "UpgradeSource.isUpgradeAcceptable failed";
    private static final String KEY_PACKAGE_VERIFICATION_ERROR = "UpgradeSource.verifyFile failed";
    private static final String KEY_RECEIVED_HIGHER_VERSION = "cleaning up old version";
    private static final String KEY_REBOOT_COUNT_EXPIRED = "Update failed due to an unknown problem in recovery";
    private static final String KEY_SCRIPT_ABORTED = "script aborted";
    private static final String KEY_FAILURE_LOG_READ_ERROR = "getFailureDetailsFromFile failed";
    private static final String KEY_SHORT_READ = "short read";
    private static final String KEY_CACHE_READ_WRITE_ERROR = "Not seing any filesize increase";
    private static final String KEY_DOWNLOAD_CANCELLED = "user declined to accept the download";
    private static final String KEY_DNS_ERROR = "Unable to resolve address";
    private static final String KEY_ADDING_IP_ERROR = "Failed adding ip";
    private static final String KEY_SUCCESS = "woohoo";

    /**
     * Covers the five actions this library sends to itself: the send* notifications below, plus
     * the polling-manager connectivity and roaming changes that isRadioUp, isRoaming and
     * isDataRoaming decode. No reference to r is kept here.
     */
    public static final void registerInternalIntents(Context c, BroadcastReceiver r) {
        IntentFilter f = new IntentFilter();
        f.addAction("com.motorola.otalibrary.INTERNAL_NOTIFICATION");
        f.addAction("com.motorola.otalibrary.START_DOWNLOAD_NOTIFICATION");
        f.addAction("com.motorola.otalibrary.ACTION_GET_DESCRIPTOR");
        f.addAction("com.motorola.otalibrary.pm.POLLINGMGR_CONNECTIVITY");
        f.addAction("com.motorola.otalibrary.pm.POLLINGMGR_ROAMING_CHANGE");
        registerAppReceiver(c, r, f);
    }

    /**
     * From API 33 (TIRAMISU) a runtime receiver must declare whether it is exported.
     * RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. On older releases the signature
     * permission that this app holds does the same.
     */
    private static void registerAppReceiver(Context c, BroadcastReceiver r, IntentFilter f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            c.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            c.registerReceiver(r, f, Permissions.INTERACT_OTA_LIBRARY, null);
        }
    }

    public static final void registerForPollingIntents(Context c, BroadcastReceiver r) {
        IntentFilter f = new IntentFilter();
        f.addAction("com.motorola.otalibrary.pollingManagerIntent");
        registerAppReceiver(c, r, f);
    }

    /**
     * Reads the connectivity extra only for the connectivity action. Any other action, or a
     * missing extra, gives false, so one receiver can pass every intent it gets to this method.
     */
    public static final boolean isRadioUp(Intent i) {
        boolean isUp = false;
        String action = i.getAction();
        if (action.equals("com.motorola.otalibrary.pm.POLLINGMGR_CONNECTIVITY")) {
            isUp = i.getBooleanExtra("com.motorola.otalibrary.pm.connectivity", false);
        }

        return isUp;
    }

    /**
     * Works like isRadioUp but for the roaming-change action. isDataRoaming reads a different
     * extra from the same intent, so one roaming broadcast can carry two separate flags.
     */
    public static final boolean isRoaming(Intent i) {
        boolean isroaming = false;
        String action = i.getAction();
        if (action.equals("com.motorola.otalibrary.pm.POLLINGMGR_ROAMING_CHANGE")) {
            isroaming = i.getBooleanExtra("com.motorola.otalibrary.pm.roaming", false);
        }

        return isroaming;
    }

    static final boolean isDataRoaming(Intent i) {
        boolean isdataroaming = false;
        String action = i.getAction();
        if (action.equals("com.motorola.otalibrary.pm.POLLINGMGR_ROAMING_CHANGE")) {
            isdataroaming = i.getBooleanExtra("com.motorola.otalibrary.pm.dataroaming", false);
        }

        return isdataroaming;
    }

    /**
     * The extra keys written here are the ones versionFromIntent, typeFromIntent, resultFromIntent
     * and getDeviceId read back, so a key renamed on one side must be renamed on the other.
     * setPackage limits delivery to receivers inside this app.
     */
    public static final void sendInternalNotification(Context cx, String versionNumber,
                                                      String type, String result, String deviceId) {
        Intent i = new Intent("com.motorola.otalibrary.INTERNAL_NOTIFICATION");
        i.putExtra("com.motorola.otalibrary.internal_version", versionNumber);
        i.putExtra("com.motorola.otalibrary.internal_type", type);
        i.putExtra("com.motorola.otalibrary.internal_result", result);
        i.putExtra("com.motorola.otalibrary.deviceId", deviceId);
        i.setPackage(cx.getPackageName());
        cx.sendBroadcast(i);
    }

    public static final void sendStartDownloadNotification(Context cx, String deviceId, String versionNumber) {
        Intent i = new Intent("com.motorola.otalibrary.START_DOWNLOAD_NOTIFICATION");
        i.putExtra("com.motorola.otalibrary.deviceId", deviceId);
        i.putExtra("com.motorola.otalibrary.internal_version", versionNumber);
        i.setPackage(cx.getPackageName());
        cx.sendBroadcast(i);
    }

    /**
     * Always sets the report flag to true, so reportStatusFromIntent returns true for these
     * broadcasts. The reason is stored under a key from a different namespace, and
     * getReasonFromIntent reads it back.
     */
    public static final void sendGetDescriptor(Context cx, String deviceId, String versionId, String reason) {
        Intent i = new Intent("com.motorola.otalibrary.ACTION_GET_DESCRIPTOR");
        i.putExtra("com.motorola.otalibrary.deviceId", deviceId);
        i.putExtra("com.motorola.otalibrary.internal_version", versionId);
        i.putExtra("com.motorola.otalibrary.REPORT_GET_DESCRIPTOR_STATUS", true);
        i.putExtra("com.motorola.ccc.ota.CusAndroidUtils.INTERNAL_REASON", reason);
        i.setPackage(cx.getPackageName());
        cx.sendBroadcast(i);
    }

    public static final String versionFromIntent(Intent i) {
        return i.getStringExtra("com.motorola.otalibrary.internal_version");
    }

    public static final String typeFromIntent(Intent i) {
        return i.getStringExtra("com.motorola.otalibrary.internal_type");
    }

    public static final String resultFromIntent(Intent i) {
        return i.getStringExtra("com.motorola.otalibrary.internal_result");
    }

    /**
     * Defaults to true when the extra is absent, so the result is false only for an intent that
     * explicitly carries false. The primitive is autoboxed to Boolean.
     */
    public static final Boolean reportStatusFromIntent(Intent i) {
        return i.getBooleanExtra("com.motorola.otalibrary.REPORT_GET_DESCRIPTOR_STATUS", true);
    }

    /**
     * Fires the action that registerForPollingIntents listens for; the receiver gets the device id
     * back with getDeviceId.
     */
    public static void sendPollExpiryintent(Context cx, String deviceId) {
        Intent expire_alarm_intent = new Intent("com.motorola.otalibrary.pollingManagerIntent");
        //send the device id along with the polling intent
        expire_alarm_intent.putExtra("com.motorola.otalibrary.deviceId", deviceId);
        expire_alarm_intent.setPackage(cx.getPackageName());
        cx.sendBroadcast(expire_alarm_intent);
    }

    /**
     * Does nothing when SchedulePolling returns no instance for this context; otherwise it asks
     * that instance to configure polling.
     */
    public static final void sendPollIntent(Context cx) {
        if (SchedulePolling.getInstance(cx) != null) {
            SchedulePolling.getInstance(cx).configurePolling();
        }
    }

    /**
     * timeout is passed unchanged to WifiDiscoverManager.init. unRegisterWithWiFiDiscoveryManager
     * is the counterpart and calls onDestroy on the instance for the same context.
     */
    public static final void registerWithWiFiDiscoveryManager(Context cx, long timeout) {
        WifiDiscoverManager.getInstance(cx).init(timeout);
    }

    public static final void unRegisterWithWiFiDiscoveryManager(Context cx) {
        WifiDiscoverManager.getInstance(cx).onDestroy();
    }


    /**
     * Wraps the four values in a CheckResponse and the device id in a DeviceId, then hands both to
     * the client callback. Any exception the callback throws is logged and swallowed, so a failing
     * client does not reach the caller. If no callback is set, the response is dropped after one
     * log line.
     */
    public static void sendCheckResponse(Context context, String deviceId, CheckReason reason,
                                         CheckResponse.ContentStatus contentStatus, CheckResponse.CheckErrorCode checkErrCode, ContentInfo
                                                 contentInfo) {
        CheckResponse response = new CheckResponse(reason, contentStatus, checkErrCode, contentInfo);
        ClientCallback mClientCallback = OtaLibraryService.getClientCallback();
        if (mClientCallback != null) {
            try {
                mClientCallback.checkContentResponse(new DeviceId(deviceId), response);
            } catch (Exception e) {
                Logger.error("OtaLibrary", "exception while calling checkResponse callback " + e);
            }
        } else {
            Logger.error("OtaLibrary", "client callback is not set, not sending check response");
        }
    }


    /**
     * Follows the same delivery rules as sendCheckResponse: the failure code and free-text reason
     * go into a new UpdateFailureInfo, which is passed to contentUpdateFailed together with the
     * content info.
     */
    public static void sendUpdateCanceledResponse(String deviceId, UpdateFailureInfo.FailureCode failureCode, String reason,
                                                  ContentInfo contentInfo) {
        UpdateFailureInfo updateFailureInfo = new UpdateFailureInfo();
        updateFailureInfo.setFailureCode(failureCode);
        updateFailureInfo.setFailureReason(reason);
        ClientCallback mClientCallback = OtaLibraryService.getClientCallback();
        if (mClientCallback != null) {
            try {
                mClientCallback.contentUpdateFailed(new DeviceId(deviceId), updateFailureInfo, contentInfo);
            } catch (Exception e) {
                Logger.error("OtaLibrary", "exception while calling update failed callback " + e);
            }
        } else {
            Logger.error("OtaLibrary", "client callback is not set, not cancel response");
        }
    }

    public static final String getDeviceId(Intent i) {
        return i.getStringExtra("com.motorola.otalibrary.deviceId");
    }

    /**
     * Null input gives null. Otherwise the branches are tried in order, the first key found
     * anywhere in the text wins, and OTHER is returned when none matches. Order matters: for
     * "script aborted, battery low" the script-aborted check runs first, so the result is
     * UPGRADE_FAILED rather than LOW_BATTERY.
     */
    public static String getStatus(String errorText) {
        String result = null;
        if (errorText != null) {
            if (errorText.contains(KEY_UPDATE_CANCELLED)) {
                result = "USER_CANCELED_UPDATE";
            } else if (errorText.contains(KEY_DOWNLOAD_CANCELLED)) {
                result = "USER_CANCELED_DOWNLOAD";
            } else if (errorText.contains(KEY_FINGERPRINT_MISMATCH)) {
                result = "FINGERPRINT_MISMATCH";
            } else if (errorText.contains(KEY_VERSION_NOT_ACCEPTABLE)) {
                result = "VERSION_NOT_ACCEPTABLE";
            } else if (errorText.contains(KEY_PACKAGE_VERIFICATION_ERROR)) {
                result = "PACKAGE_VERIFICATION_ERROR";
            } else if (errorText.contains(KEY_RECEIVED_HIGHER_VERSION)) {
                result = "RECEIVED_HIGHER_VERSION";
            } else if (errorText.contains(KEY_DONT_BOTHER_WINDOW)) {
                result = "USER_IN_DONT_BOTHER_WINDOW";
            } else if (errorText.contains(KEY_OTA_CANCELED_BY_SERVER)) {
                result = "CANCELED_BY_SERVER";
            } else if (errorText.contains(KEY_REBOOT_COUNT_EXPIRED)) {
                result = "UPDATE_REBOOT_COUNT_EXPIRED";
            } else if (errorText.contains(KEY_PACKAGE_NOT_IN_CACHE)) {
                result = "PACKAGE_NOT_IN_CACHE";
            } else if (errorText.contains(KEY_CACHE_OUT_OF_SPACE)) {
                result = "CACHE_OUT_OF_SPACE";
            } else if (errorText.contains(KEY_DATA_OUT_OF_SPACE)) {
                result = "DATA_OUT_OF_SPACE";
            } else if (errorText.contains(KEY_DOWNLOAD_ERROR)) {
                result = "DOWNLOAD_ERROR";
            } else if (errorText.contains(KEY_FAILURE_LOG_READ_ERROR)) {
                result = "FAILURE_LOG_READ_ERROR";
            } else if (errorText.contains(KEY_CACHE_READ_WRITE_ERROR)) {
                result = "CACHE_READ/WRITE_ERROR";
            } else if (errorText.contains(KEY_DNS_ERROR)) {
                result = "DNS_ERROR";
            } else if (errorText.contains(KEY_ADDING_IP_ERROR)) {
                result = "IP_ADDING_TO_ADMINAPN_ROUTING_TABLE_ERROR";
            } else if (errorText.contains(KEY_SUCCESS)) {
                result = "SUCCESS";
            } else if (errorText.contains(KEY_SHORT_READ)) {
                result = "SHORT_READ";
            } else if (errorText.contains(KEY_SHA1_FAILURE)) {
                result = "SHA1_FAILURE";
            } else if (errorText.contains(KEY_SCRIPT_ABORTED)) {
                result = "UPGRADE_FAILED";
            } else if (errorText.contains(KEY_LOW_BATTERY)) {
                result = "LOW_BATTERY";
            } else {
                result = "OTHER";
            }
        }
        return result;
    }

    /**
     * A location that is not a valid URI is logged and replaced by null instead of stopping the
     * report, so the client still receives the status and progress. The DownloadInfo then reaches
     * downloadContentResponse under the same null-callback and exception rules as
     * sendCheckResponse.
     */
    public static final void sendUpdateDownloadStatus(String deviceId, String version, DownloadInfo.DownloadStatus status,
                                                      DownloadInfo.DownloadErrorCode code, long downloaded, long totalSize, String location, ContentInfo contentInfo,
                                                      int connectivity) {
        URI loc = null;
        if (location != null) {
            try {
                loc = new URI(location);
            } catch (URISyntaxException e) {
                Logger.error("OtaLibrary", "invalid download location");
            }
        }
        DownloadInfo downloadInfo = new DownloadInfo(status, code, downloaded, totalSize, loc);
        ClientCallback mClientCallback = OtaLibraryService.getClientCallback();
        if (mClientCallback != null) {
            try {
                mClientCallback.downloadContentResponse(new DeviceId(deviceId), downloadInfo, contentInfo);
            } catch (Exception e) {
                Logger.error("OtaLibrary", "exception while calling download status callback " + e);
            }
        } else {
            Logger.error("OtaLibrary", "client callback is not set, not sending download response");
        }
    }

    /**
     * Error reports carry no location. This overload also sends no content info and fixes the
     * status to FAILED.
     */
    public static final void sendUpdateDownloadStatusError(String deviceId, String version, DownloadInfo.DownloadErrorCode code) {
        //Error is a static event: downloaded and size are 0
        OtaLibraryUtils.sendUpdateDownloadStatus(deviceId, version, DownloadInfo.DownloadStatus.FAILED, code, 0, 0, null, null, 0);
    }

    public static final void sendUpdateDownloadStatusError(String deviceId, String version, DownloadInfo.DownloadErrorCode code, ContentInfo contentInfo) {
        //Error is a static event: downloaded and size are 0
        OtaLibraryUtils.sendUpdateDownloadStatus(deviceId, version, DownloadInfo.DownloadStatus.FAILED, code, 0, 0, null, contentInfo, 0);
    }

    public static final void sendUpdateDownloadStatusProgress(String deviceId, String version, long downloaded, long totalSize, String location) {
        OtaLibraryUtils.sendUpdateDownloadStatus(deviceId, version, DownloadInfo.DownloadStatus.IN_PROGRESS,
                DownloadInfo.DownloadErrorCode.ERROR_NONE, downloaded, totalSize, location, null, 0);
    }

    /**
     * Unlike the FAILED overloads, the caller chooses the status here, so any status can be
     * reported with an error code and zeroed progress.
     */
    public static final void sendUpdateDownloadStatusError(String deviceId, String version, DownloadInfo.DownloadStatus status, DownloadInfo.DownloadErrorCode code) {
        OtaLibraryUtils.sendUpdateDownloadStatus(deviceId, version, status, code, 0, 0, null, null, 0);
    }

    public static final void sendUpdateDownloadStatusError(String deviceId, String version, DownloadInfo.DownloadStatus status, DownloadInfo.DownloadErrorCode code, ContentInfo contentInfo) {
        OtaLibraryUtils.sendUpdateDownloadStatus(deviceId, version, status, code, 0, 0, null, contentInfo, 0);
    }

    /**
     * Reports downloaded equal to totalSize, so a client computing downloaded over totalSize sees
     * completion, for example 5000 of 5000.
     */
    public static final void sendUpdateDownloadStatusSuccess(String deviceId, String version, long totalSize, String location, ContentInfo contentInfo) {
        OtaLibraryUtils.sendUpdateDownloadStatus(deviceId, version, DownloadInfo.DownloadStatus.DONE,
                DownloadInfo.DownloadErrorCode.ERROR_NONE, totalSize, totalSize, location, contentInfo, 0);
    }

    /**
     * Deferred reports carry ERROR_NONE, zero progress, and no location or content info.
     */
    public static final void sendUpdateDownloadStatusDeferred(String deviceId, String version) {
        OtaLibraryUtils.sendUpdateDownloadStatus(deviceId, version, DownloadInfo.DownloadStatus.DEFERRED, DownloadInfo.DownloadErrorCode.ERROR_NONE, 0, 0, null, null, 1);
    }

    /**
     * PAUSED keeps the caller's progress figures, for example 2048 of 8192, so the client can show
     * how far the download got. No location is sent.
     */
    public static final void sendUpdateDownloadStatusSuspended(String deviceId, String version, DownloadInfo.DownloadErrorCode code, long downloaded, long totalSize, ContentInfo contentInfo) {
        OtaLibraryUtils.sendUpdateDownloadStatus(deviceId, version, DownloadInfo.DownloadStatus.PAUSED, code, downloaded, totalSize, null, contentInfo, -1);
    }

    /**
     * Passes updated content info to the client under the same callback rules as
     * sendCheckResponse.
     */
    public static final void sendContentInfoUpdatedNotificaiton(String deviceId, ContentInfo contentInfo) {
        ClientCallback mClientCallback = OtaLibraryService.getClientCallback();
        if (mClientCallback != null) {
            try {
                mClientCallback.contentInfoUpdated(new DeviceId(deviceId), contentInfo);
            } catch (Exception e) {
                Logger.error("OtaLibrary", "exception while calling update failed callback " + e);
            }
        } else {
            Logger.error("OtaLibrary", "client callback is not set, not sending content info updated response");
        }
    }

    /**
     * Reads the reason that sendGetDescriptor stores.
     */
    public static final String getReasonFromIntent(Intent i) {
        return i.getStringExtra("com.motorola.ccc.ota.CusAndroidUtils.INTERNAL_REASON");
    }
}
