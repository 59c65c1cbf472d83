/*
 * Drives one mod's firmware update through an enum state machine: public entry points and OTA
 * library callbacks become UpdateEvent values handed to the current UpdateState's handleEvent,
 * which may call transitionTo to run the old state's exit and the new state's enter. Entry actions
 * do the work (starting a check, requesting a download, starting an install), and several of them
 * chain straight into another state, so one event can pass through several states before it
 * returns. Fields such as contentVersion, installUri, failureCode and networkType are shared by
 * the states and helpers, and resetSession clears them before returnToIdle hands the session back
 * to the host. Registration with the OTA service happens on attach and before checks, and is
 * skipped when the stored firmware, the server's record and the region already agree.
 */
package com.motorola.modservice;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.mod.ModContract;
import com.motorola.mod.ModManager;
import com.motorola.modservice.util.SystemPropertyReader;
import com.motorola.otalibrary.OtaException;
import com.motorola.otalibrary.env.OtaLibraryService;
import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.CheckResponse;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.ContentUpdateStatus;
import com.motorola.otalibrary.shared.DeviceId;
import com.motorola.otalibrary.shared.DeviceInfo;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.shared.DownloadPreference;
import com.motorola.otalibrary.shared.NetworkType;
import com.motorola.otalibrary.shared.OtaInfo;
import com.motorola.otalibrary.shared.Status;
import com.motorola.otalibrary.shared.UpdateFailureInfo;
import com.motorola.otalibrary.shared.context.accessory.AccessoryContentInfo;
import com.motorola.otalibrary.shared.context.accessory.AccessoryDeviceInfo;
import com.motorola.otalibrary.shared.context.accessory.AccessoryExtraInfo;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses supply the device id, uid, stored firmware, UI state, notifications and failure
 * recording, while this base class owns the state field and every transition between UpdateState
 * values and exposes them through its public entry points.
 */
public abstract class ModUpdateSession {

    /**
     * Set once at class load from ModManagerService.adbInsecure; each Log.d guarded by it is
     * silent when it is false, while Log.e calls and the unguarded Log.d calls in the
     * server-failure and download-done paths log regardless.
     */
    protected static final boolean debugLogging = ModManagerService.adbInsecure;
    /**
     * Latest check result, set by onCheckResults and read by
     * CHECK_CONTENT_RESPONSE_AVAILABLE.enter; resetSession sets it back to null.
     */
    CheckResponse checkResponse;
    protected int minBattery;
    protected DeviceId deviceId;
    /**
     * -1 means no progress is known; handleDownloadStatus writes the percentage, a DONE report and
     * restoreState code 3 set 100, and resetSession puts -1 back.
     */
    protected int downloadProgress = -1;
    List<Uri> tempFiles = null;
    // stashed information for notifications
    protected String contentVersion;
    protected String releaseNotes;
    protected long contentSize = 0;
    boolean pending;
    protected long downloadedBytes;
    /**
     * Lets handleDownloadStatus write the checkin status 4 entry once per download; resetSession
     * clears it so the next download logs again.
     */
    protected boolean progressLogged = false;
    Uri installUri = null;
    protected boolean mandatory = false;
    /**
     * Text sent with FAILED reports and stored by buildStatusValues for codes 6, 7 and 9; failure
     * paths set it before recordFailure or setContentStatus, and resetSession empties it.
     */
    protected String failureCode = "";
    /**
     * Set by startContentDownload and by restoreState when its managedOta argument is 1;
     * buildStatusValues only adds the update_managed_ota column while it is true, and resetSession
     * clears it.
     */
    boolean managedOta = false;
    /**
     * Passed into the DownloadPreference by startContentDownload, so it must hold the wanted
     * network type before a download request; startDownload and changeDownloadPref set it, and
     * resetSession returns it to WIFI_ONLY.
     */
    NetworkType networkType = NetworkType.WIFI_ONLY;
    /**
     * Chosen by checkForUpdates and sent with each checkForNewContent call, including the one in
     * retryCheck; resetSession does not touch it, so a check started by a mod attach or a stale
     * server update reuses the last value.
     */
    private CheckReason checkReason = CheckReason.POLLING;
    /**
     * Returned by isEnabled and gates every checkin log call in this class; it starts true.
     */
    boolean active = true;
    protected ModFirmwareUpdateManager otaHost;
    /**
     * When true, entry actions move on without waiting: WAIT_FOR_DOWNLOAD_REQUEST starts the
     * download, DOWNLOAD_COMPLETE starts the install, and DOWNLOAD_FAILED,
     * WAITING_FOR_DOWNLOAD_SPACE, INSTALL_FAILED, INSTALL_WAITING_FOR_BATTERY and RECOVERY report
     * FAILED to the server and return to IDLE. It defaults to false and resetSession leaves it as
     * is.
     */
    protected boolean autoAdvance = false;
    ModFirmwareUpdateManager.ModInfo modInfo;
    /**
     * Current state; transitionTo changes it with exit and enter, while setStateQuietly and
     * restoreState assign it plainly. isBusy is true whenever it is not IDLE.
     */
    UpdateState state = UpdateState.IDLE;
    OtaLibraryService otaService;
    ModFirmwareLoader callbacks;
    Context context;

    public ModUpdateSession(Context context, ModFirmwareUpdateManager otaHost, ModFirmwareLoader callbacks,
                            OtaLibraryService otaService, ModFirmwareUpdateManager.ModInfo modInfo) {
        this.context = context;
        this.pending = false;
        this.modInfo = modInfo;
        this.callbacks = callbacks;
        this.otaHost = otaHost;
        this.otaService = otaService;
        // createDeviceId is abstract and runs inside this constructor, before the subclass's own
        // field initializers and constructor body, so an override can rely only on the modInfo
        // argument. The result keys every OTA service call this class makes.
        deviceId = createDeviceId(this.modInfo);
    }

    /**
     * Collapses the ro.lenovo.region property to two values: "prc" stays "prc" and any other value
     * becomes "default". The same value is sent at registration and compared with the server's
     * copy in needsRegistration, so both sides only ever see these two strings.
     */
    private String getRegion() {
        String region = SystemPropertyReader.get("ro.lenovo.region", "default");
        if (!region.equals("prc")) {
            region = "default";
        }
        return region;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    /**
     * Any state other than IDLE counts as busy, including failed and waiting states such as
     * DOWNLOAD_FAILED or INSTALL_FAILED, which persist until an event, a cancel or autoAdvance
     * moves them on.
     */
    public boolean isBusy() {
        return (state != UpdateState.IDLE);
    }

    /**
     * Notices handed to the abstract notifyUser; the state handlers, handleCheckResponse and
     * handleDownloadStatus choose one per outcome, and cancelUpdate passes on whichever notice its
     * caller chose.
     */
    enum UpdateNotice {
        NOTIFY_DOWNLOAD_NETWORK_ERROR,
        NOTIFY_DOWNLOAD_WIFI_ERROR,
        NOTIFY_DOWNLOAD_FAIL,
        NOTIFY_DOWNLOAD_DONE,
        NOTIFY_MOD_NOT_AVAILABLE,
        NOTIFY_INSTALL_STARTED,
        NOTIFY_INSTALL_DONE,
        NOTIFY_INSTALL_ERROR,
        NOTIFY_CHECK_UPDATE_ERROR, // Transient error
        NOTIFY_UPDATE_NOT_AVAILABLE,
        NOTIFY_DOWNLOAD_FAIL_INSUFFICIENT_SPACE,
        NOTIFY_DOWNLOAD_IN_PROGRESS,
        NOTIFY_UPDATE_AVAILABLE,
        NOTIFY_UPDATE_CANCELLED,
        NOTIFY_UPDATE_CANCEL_FAILED,
        NOTIFY_DOWNLOAD_FAIL_CANCELLED_BY_SERVER,
        NOTIFY_CONTENT_UPDATE_CANCELLED_BY_MULTIPLE_SESSIONS,
        NOTIFY_CONTENT_UPDATE_FAILED
    }

    /**
     * Sends the given status code to the checkin helper with the mod's ids, the uid, the formatted
     * current firmware version and the offered contentVersion; RECOVERY.enter uses 9 and a check
     * that ends without an update in retry phase 3 uses 10. Nothing is logged while isEnabled is
     * false.
     */
    protected void reportStatus(int status) {
        if (isEnabled()) {
            otaHost.getCheckinHelper().logFirmwareUpdate(modInfo.vendorId, modInfo.productId,
                    status, 0, getUid(), "" + getFirmwareVersion(), contentVersion);
        }
    }

    public Uri getInstallUri() {
        return installUri;
    }

    /**
     * Returns -1 when modInfo is null so the debug log lines can still be built; most other
     * methods read modInfo without such a check.
     */
    public int getPid() {
        return (modInfo != null) ? modInfo.productId : -1;
    }

    public int getVid() {
        return (modInfo != null) ? modInfo.vendorId : -1;
    }

    /**
     * Requests a content download over the chosen network type.
     */
    public void startDownload(boolean downloadOverWifiOnly) {
        // networkType is set before the event because DOWNLOAD_IN_PROGRESS.enter calls
        // startContentDownload, which reads it. Only WAIT_FOR_DOWNLOAD_REQUEST, DOWNLOAD_FAILED,
        // WAITING_FOR_DOWNLOAD_SPACE and DOWNLOAD_COMPLETE accept START_DOWNLOAD; in any other
        // state the user gets NOTIFY_DOWNLOAD_FAIL and networkType keeps the new value.
        if (downloadOverWifiOnly) {
            networkType = NetworkType.WIFI_ONLY;
        } else {
            networkType = NetworkType.MOBILE_OR_WIFI;
        }
        if (!state.handleEvent(this, UpdateEvent.START_DOWNLOAD, null, null)) {
            notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL);
        }
    }

    /**
     * begin installing a firmware file.
     */
    public void startInstall(Uri file) {
        // Only DOWNLOAD_COMPLETE and INSTALL_WAITING_FOR_BATTERY use the file, storing it in
        // installUri before entering INSTALL_IN_PROGRESS; other states refuse the event and the
        // boolean result is dropped.
        state.handleEvent(this, UpdateEvent.START_INSTALL, file, null);
    }

    /**
     * Reports the result of a finished install.
     */
    public void installDone(int result) {
        // INSTALL_DONE is handled only by INSTALL_IN_PROGRESS, where 0 means success and any other
        // value leads to INSTALL_FAILED with failure code "script aborted".
        state.handleEvent(this, UpdateEvent.INSTALL_DONE, new Integer(result), null);
    }

    public void installFailed(int code) {
        // The code picks the next state: 1 leads to INSTALL_WAITING_FOR_BATTERY from
        // DOWNLOAD_COMPLETE or INSTALL_WAITING_FOR_BATTERY and to RECOVERY_WAITING_FOR_BATTERY
        // from RECOVERY, while 3 leads to RECOVERY_WAITING_FOR_BATTERY from IDLE,
        // DOWNLOAD_COMPLETE, INSTALL_IN_PROGRESS and INSTALL_FAILED. Other codes send
        // DOWNLOAD_COMPLETE and INSTALL_WAITING_FOR_BATTERY to INSTALL_FAILED.
        state.handleEvent(this, UpdateEvent.INSTALL_FAIL, new Integer(code), null);
    }

    /**
     * Entry point for updaters in recovery mode
     */
    public void startRecovery() {
        // Accepted by IDLE, DOWNLOAD_COMPLETE, INSTALL_IN_PROGRESS, INSTALL_FAILED and
        // RECOVERY_WAITING_FOR_BATTERY, each of which enters RECOVERY, whose entry sets UI state
        // 10 and logs checkin status 9.
        state.handleEvent(this, UpdateEvent.START_RECOVERY, null, null);
    }

    public void modAttached() {
        // Every state but CHECK_CONTENT_RESPONSE_AVAILABLE re-registers on attach. In
        // CHECKING_FOR_UPDATES, WAIT_FOR_DOWNLOAD_REQUEST, DOWNLOAD_FAILED and the three waiting
        // states an accepted registration also cancels the server update and restarts the check,
        // while INSTALL_IN_PROGRESS asks the flasher whether a flash is still pending.
        state.handleEvent(this, UpdateEvent.MOD_ATTACH, null, null);
    }

    public void modDetached() {
        // Accepted by every state but CHECK_CONTENT_RESPONSE_AVAILABLE, and none of them changes
        // state on a detach.
        state.handleEvent(this, UpdateEvent.MOD_DETACH, null, null);
    }

    /**
     * The reason is stored before the event because CHECKING_FOR_UPDATES.enter sends it with the
     * check. Only IDLE and CHECKING_FOR_UPDATES accept CHECK_FOR_UPDATES; elsewhere, for example
     * during a download, the user gets NOTIFY_CHECK_UPDATE_ERROR and the state stays. In
     * CHECKING_FOR_UPDATES the request is absorbed without a second check.
     */
    public void checkForUpdates(boolean userInitiated) {
        if (userInitiated) {
            checkReason = CheckReason.USER;
        } else {
            checkReason = CheckReason.POLLING;
        }
        if (!state.handleEvent(this, UpdateEvent.CHECK_FOR_UPDATES, null, null)) {
            notifyUser(UpdateNotice.NOTIFY_CHECK_UPDATE_ERROR);
        }
    }

    /**
     * Restores the session from a persisted update status code.
     */
    public void restoreState(int status, String version, String notes, String uriString, long size, int batt, int managedOta, boolean mandatory) {
        // Assigns the state directly, so no exit or enter runs and no download, install or UI
        // update is started again. Each code matches the value that state's enter passes to
        // setUiState; WAITING_FOR_WIFI also uses 8, so it comes back as WAITING_FOR_NETWORK. Code
        // 5 and any unlisted code, such as 0, give IDLE.
        switch (status) {
            case 1:
                state = UpdateState.WAIT_FOR_DOWNLOAD_REQUEST;
                break;
            case 2:
                state = UpdateState.DOWNLOAD_IN_PROGRESS;
                break;
            case 3:
                state = UpdateState.DOWNLOAD_COMPLETE;
                // A restored completed download reports full progress, so getDownloadProgress
                // shows 100 without a DONE report being processed.
                downloadProgress = 100;
                break;
            case 4:
                state = UpdateState.INSTALL_IN_PROGRESS;
                break;
            case 5:
                state = UpdateState.IDLE;
                break;
            case 9:
                state = UpdateState.WAITING_FOR_DOWNLOAD_SPACE;
                break;
            case 6:
                state = UpdateState.INSTALL_FAILED;
                break;
            case 7:
                state = UpdateState.DOWNLOAD_FAILED;
                break;
            case 8:
                state = UpdateState.WAITING_FOR_NETWORK;

                break;
            case 10:
                state = UpdateState.RECOVERY;
                break;
            case 11:
                state = UpdateState.INSTALL_WAITING_FOR_BATTERY;
                break;
            case 12:
                state = UpdateState.RECOVERY_WAITING_FOR_BATTERY;
                break;
            default:
                state = UpdateState.IDLE;
        }
        contentVersion = version;
        releaseNotes = notes;
        this.mandatory = mandatory;
        contentSize = size;
        minBattery = batt;
        // Only 1 counts as a managed OTA; 0 or any other value leaves managedOta false.
        this.managedOta = (managedOta == 1);
        // A null uriString clears installUri; DOWNLOAD_COMPLETE later relies on a non-null
        // installUri to answer START_DOWNLOAD without fetching again.
        if (uriString != null) {
            installUri = Uri.parse(uriString);
        } else {
            installUri = null;
        }
    }

    /*****************************************************
     * callbacks from OTALibrary
     *******************************************************/

    /**
     * Delivers results from a requested version check.
     */
    public void onCheckResults(CheckResponse response) {
        if (debugLogging)
            Log.d("ModFirmwareUpdateMgr", "onUpgradeResults");
        // The response is stored before the event, and IDLE and CHECKING_FOR_UPDATES store it
        // again from the argument; other states refuse the event, but checkResponse still holds
        // the new response.
        checkResponse = response;
        state.handleEvent(this, UpdateEvent.UPDATE_CHECK_RESULTS, response, null);
    }

    public void onContentInfo(ContentInfo contentInfo) {
        if (debugLogging)
            Log.d("ModFirmwareUpdateMgr", "onUpgradeResults");
        // The fields are copied before the event, so they change even when the current state
        // refuses CONTENT_INFO_UPDATED. Release notes are read only from an AccessoryContentInfo;
        // for other types the previous notes stay. CHECKING_FOR_UPDATES and the failed or waiting
        // download states move to WAIT_FOR_DOWNLOAD_REQUEST, while WAIT_FOR_DOWNLOAD_REQUEST only
        // notifies again.
        contentVersion = contentInfo.getVersion();
        if (contentInfo instanceof AccessoryContentInfo) {
            releaseNotes = ((AccessoryContentInfo) contentInfo).getReleaseNotes();
        }
        contentSize = contentInfo.getSize();
        mandatory = contentInfo.isForced();
        state.handleEvent(this, UpdateEvent.CONTENT_INFO_UPDATED, null, null);
    }


    /***************************************************
     * Delivers information about a download's status.
     */
    public void onDownloadStatus(DownloadInfo download, ContentInfo contentInfo) {
        if (debugLogging)
            Log.d("ModFirmwareUpdateMgr", "onDownloadResponse");
        // DOWNLOAD_STATUS is handled by DOWNLOAD_IN_PROGRESS and the network, Wi-Fi and space
        // waiting states, each turning the report into a code through handleDownloadStatus; other
        // states refuse it without reading the report.
        state.handleEvent(this, UpdateEvent.DOWNLOAD_STATUS, download, contentInfo);
    }

    /***************************************************
     * Changes the network download preference
     */
    public void changeDownloadPref(boolean downloadOverWifiOnly) {

        if (debugLogging)
            Log.d("ModFirmwareUpdateMgr", "changeDownloadPref " + downloadOverWifiOnly);
        // networkType changes in every state, but only DOWNLOAD_IN_PROGRESS and the three waiting
        // states act on the event, calling startContentDownload so a new request carries the new
        // preference.
        if (downloadOverWifiOnly) {
            networkType = NetworkType.WIFI_ONLY;
        } else {
            networkType = NetworkType.MOBILE_OR_WIFI;
        }
        state.handleEvent(this, UpdateEvent.CHANGE_DOWNLOAD_PREFS, Boolean.valueOf(downloadOverWifiOnly), null);

    }

    public void onUpdateFailed(UpdateFailureInfo updateFailureInfo, ContentInfo contentInfo) {
        // CHECKING_FOR_UPDATES and WAIT_FOR_DOWNLOAD_REQUEST end the session with
        // NOTIFY_CONTENT_UPDATE_FAILED without reading the failure info; DOWNLOAD_IN_PROGRESS,
        // DOWNLOAD_FAILED and the three waiting states first copy its failure reason into
        // failureCode and record it. Both paths reset and return to IDLE.
        state.handleEvent(this, UpdateEvent.UPDATE_FAILED_FROM_SERVER, updateFailureInfo, contentInfo);
    }

    /**
     * utility
     */

    protected String getFirmwareVersion() {
        Long firmwareVersion;
        // Parses modInfo.firmwareVersion as hex, skipping a leading 0x, and splits it into the low
        // 16 bits as minor and the bits above as major. For "0x00010002" the substring "00010002"
        // parses to 65538, giving major 1 and minor 2, so the result is "1.2"; "20003" without
        // prefix gives "2.3". A null version or a parse failure logs and returns the empty string.
        int startCount = 2;
        if (modInfo != null && modInfo.firmwareVersion != null) {
            try {
                if (!modInfo.firmwareVersion.startsWith("0x")) {
                    startCount = 0;
                }
                firmwareVersion = Long.parseLong(modInfo.firmwareVersion.substring(startCount), 16);
                if (firmwareVersion != null) {
                    int major = (int) ((firmwareVersion & ~0xffffL) >> 16);
                    int minor = (int) (firmwareVersion & 0xffffL);
                    String result = String.format("%d.%d", major, minor);
                    return result;
                }
            } catch (NumberFormatException nfe) {
                Log.e("ModFirmwareUpdateMgr", "Cannot parse firmwareversion " + modInfo.firmwareVersion);
            }
        }
        Log.e("ModFirmwareUpdateMgr", " FirmwareVersion not found ");
        return "";
    }

    protected abstract DeviceId createDeviceId(ModFirmwareUpdateManager.ModInfo modInfo);

    /**
     * needsRegistration compares getStoredFirmware with the raw modInfo.firmwareVersion string and
     * calls setStoredFirmware when they differ, so the stored value is the unformatted version,
     * not the "major.minor" form.
     */
    abstract void setStoredFirmware(String version);

    /**
     * Never forces, so whether anything is sent depends on needsRegistration; false can mean the
     * registration was refused or that none was needed, and the attach handlers only cancel and
     * check again on true.
     */
    public boolean registerWithPolling(int interval) {
        return registerModDevice(interval, false);
    }

    /**
     * Builds the model key from the product id and vendor id in lowercase hex plus the host's
     * model suffix: productId 255 and vendorId 16 give "ff-10" followed by the suffix. The same
     * string is sent as both model and context key at registration and compared with the server's
     * context key in needsRegistration.
     */
    protected String getContextKey() {
        return String.format("%x-%x%s", modInfo.productId, modInfo.vendorId, otaHost.getModelSuffix());
    }

    protected abstract String getStoredFirmware();

    /**
     * Returns true only when a registration was sent and accepted. force skips needsRegistration
     * entirely, which also skips its update of the stored firmware. A null otaService returns
     * false before anything else runs, and a NullPointerException from the library is logged and
     * reported as false.
     */
    public boolean registerModDevice(int interval, boolean force) {
        boolean result = false;
        if (otaService == null) {
            Log.e("ModFirmwareUpdateMgr", "registerMod Service just ain't there, bailing out");
            return result;
        }
        String customerId = SystemPropertyReader.get("ro.mot.build.customerid", "");
        String currentRegion = getRegion();
        if (force || needsRegistration()) {
            String firmwareVersion = getFirmwareVersion();
            if (debugLogging) {
                Log.d("ModFirmwareUpdateMgr", "registerMod manufact " + modInfo.vendorId + " model " + getContextKey() + " ver " + firmwareVersion
                        + " ID " + getUid() + "minSDK: " + ModManager.getModPlatformSDKVersion());
            }
            // The manufacturer field carries the vendor id in lowercase hex, so vendorId 16
            // becomes "10", matching the hex ids in the context key; an empty buildType is sent as
            // "debug".
            String manufacturer = String.format("%x", modInfo.vendorId);
            AccessoryDeviceInfo deviceInfo = new AccessoryDeviceInfo().
                    setBuildType(TextUtils.isEmpty(modInfo.buildType) ? "debug" : modInfo.buildType).
                    setLanguage("en_US").
                    setManufacturer(manufacturer);
            deviceInfo.setSoftwareVersion(firmwareVersion).setModel(getContextKey());

            AccessoryExtraInfo extraInfo = new AccessoryExtraInfo().
                    setHostBrand(Build.BRAND).
                    setHostManufacturer(Build.MANUFACTURER).
                    setHostSoftwareVersion(android.os.Build.VERSION.RELEASE).
                    setMinimumSdkVersion(String.valueOf(ModManager.getModPlatformSDKVersion())).
                    setHostModel(Build.MODEL);
            extraInfo.setClientApp(context.getPackageName()).setClientAppVersion(otaHost.getVersionName()).setOtaLibVersion(otaHost.getOtaLibVersion());
            extraInfo.setCustomerId(customerId);
            extraInfo.setRegion(currentRegion);
            // Identifies the device in the accessory context by getContextKey and by getUid as a
            // serial number; the interval becomes the polling interval, and every caller in this
            // class passes 0.
            OtaInfo ota_info = new OtaInfo().
                    setContext("accessory").
                    setContextKey(getContextKey()).
                    setId(getUid()).
                    setIdType("serialNumber").
                    setDeviceInfo(deviceInfo).setPollingInterval(interval).setExtraInfo(extraInfo);

            try {
                boolean registered = otaService.registerDevice(deviceId, ota_info);
                if (registered) {
                    result = true;
                } else {
                    Log.e("ModFirmwareUpdateMgr", "Registration failed for " + getUid());
                    result = false;
                }
            } catch (NullPointerException ex) {
                Log.e("ModFirmwareUpdateMgr", "NullPointer from OtaLibrary", ex);
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    private boolean checkForNewFirmware() {
        // Other mods' active updates are cancelled before the check, and onCheckStarted runs only
        // after checkForNewContent returns without throwing. An OtaException falls back to
        // retryCheck, which forces a registration and asks once more; only the first-attempt path
        // calls onCheckStarted. False makes CHECKING_FOR_UPDATES reset, notify and return to IDLE.
        boolean success = false;
        if (otaService == null) {
            Log.e("ModFirmwareUpdateMgr", "checkForNewModFirmware Service just ain't there, bailing out");
            return success;
        }
        try {
            cancelConflictingSessions();
            otaService.checkForNewContent(deviceId, checkReason);
            onCheckStarted();
            success = true;
        } catch (OtaException ex) {
            Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary, going to retry", ex);
            success = retryCheck();
        }
        return success;
    }

    private void cancelConflictingSessions() {
        // Queries the mod rows whose update_status is not 0 and cancels the session of each row
        // that is not this mod, giving it NOTIFY_CONTENT_UPDATE_CANCELLED_BY_MULTIPLE_SESSIONS, so
        // starting a check here ends the updates of every other mod listed.
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{"vid", "pid", "uid"};
        String selection = "update_status!=?";
        String[] args = new String[]{String.valueOf(0)};
        Cursor c = cr.query(ModContract.CONTENT_URI_MOD, projection, selection, args, null);
        if (c != null && c.getCount() != 0) {
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                int pid = c.getInt(c.getColumnIndex("pid"));
                int vid = c.getInt(c.getColumnIndex("vid"));
                String uid = c.getString(c.getColumnIndex("uid"));
                // A row matches this session only when pid, vid and uid all agree, so another unit
                // of the same model with a different uid is still cancelled.
                if (!(pid == modInfo.productId && vid == modInfo.vendorId && getUid().toString().equals(uid))) {
                    // The uid column is parsed with UUID.fromString, and a null session from
                    // findOrCreateSession just skips the row.
                    ModFirmwareUpdateManager2 session = otaHost.findOrCreateSession(pid, vid, UUID.fromString(uid));
                    if (session != null) {
                        if (debugLogging)
                            Log.d("ModFirmwareUpdateMgr", "Cancelling because of ota conflict vid:" + vid + " pid:" + pid + " uid:" + uid);
                        session.cancelUpdate(UpdateNotice.NOTIFY_CONTENT_UPDATE_CANCELLED_BY_MULTIPLE_SESSIONS);
                    }
                }
            }
        }
        // The cursor is closed whether or not it had rows; a null cursor leaves nothing to cancel.
        if (c != null) {
            c.close();
        }
    }

    abstract protected String getUid();

    /**
     * Re-registers the device and retries the update check.
     */
    private boolean retryCheck() {
        // Forces a registration with polling interval 0, ignoring its result, then asks for
        // content once more; a second OtaException gives false with no further retry.
        boolean result = false;
        if (otaService == null) {
            Log.e("ModFirmwareUpdateMgr", "checkForNewModFirmware Service just ain't there, bailing out");
            return result;
        }
        try {
            registerModDevice(0, true);
            otaService.checkForNewContent(deviceId, checkReason);
            result = true;
        } catch (OtaException ex) {
            Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary", ex);
            result = false;
        }
        return result;
    }

    protected boolean isEnabled() {
        return active;
    }

    public boolean startContentDownload() {
        // Requests the download into a file named mods_update_ plus the uid in the public
        // Downloads directory, using the current networkType. True only means the request went
        // through without an OtaException; progress, completion and failure arrive later through
        // onDownloadStatus. managedOta is set even when the request throws.
        boolean result = false;
        managedOta = true;
        String postfix = "mods_update_" + getUid();
        File nextDownload = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), postfix);
        try {
            if (isEnabled()) {
                otaHost.getCheckinHelper().logFirmwareUpdate(modInfo.vendorId, modInfo.productId, 3, 0, getUid(), "" + getFirmwareVersion(), contentVersion);
            }
            DownloadPreference downloadPref;
            downloadPref = new DownloadPreference(nextDownload.toURI().toString(), networkType, 3);
            otaService.downloadContent(deviceId, downloadPref);
            result = true;
        } catch (OtaException ex) {
            result = false;
            Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary", ex);
        }
        return result;

    }

    /**
     * Cancels a pending update if the current state allows it, otherwise tells the user it failed.
     */
    public void requestCancel() {
        // Of the fifteen states, only IDLE, CHECK_CONTENT_RESPONSE_AVAILABLE and
        // INSTALL_IN_PROGRESS refuse a cancel. Elsewhere cancelByUser runs, and the user is told
        // the cancel failed when the state refuses or the service throws.
        boolean cancellable = state == UpdateState.CHECKING_FOR_UPDATES
                || state == UpdateState.WAIT_FOR_DOWNLOAD_REQUEST
                || state == UpdateState.DOWNLOAD_IN_PROGRESS
                || state == UpdateState.DOWNLOAD_COMPLETE
                || state == UpdateState.WAITING_FOR_DOWNLOAD_SPACE
                || state == UpdateState.WAITING_FOR_NETWORK
                || state == UpdateState.WAITING_FOR_WIFI
                || state == UpdateState.INSTALL_FAILED
                || state == UpdateState.RECOVERY
                || state == UpdateState.RECOVERY_WAITING_FOR_BATTERY
                || state == UpdateState.DOWNLOAD_FAILED
                || state == UpdateState.INSTALL_WAITING_FOR_BATTERY;
        if (!cancellable || !cancelByUser()) {
            notifyUser(UpdateNotice.NOTIFY_UPDATE_CANCEL_FAILED);
        }
    }

    public boolean cancelByUser() {
        return cancelUpdate(UpdateNotice.NOTIFY_UPDATE_CANCELLED);
    }

    /**
     * The server cancel comes first; if it throws, nothing else happens and the session keeps its
     * state and data. On success the order is checkin log, notification, reset, then IDLE, so the
     * log and notifyUser still see contentVersion and the other fields before resetSession clears
     * them.
     */
    public boolean cancelUpdate(UpdateNotice notice) {
        boolean result;
        try {
            if (debugLogging)
                Log.d("TAG", "Cancelling Update:");
            otaService.cancelContentUpdate(deviceId, "user declined to accept the upgrade");
            if (isEnabled()) {
                otaHost.getCheckinHelper().logFirmwareUpdate(modInfo.vendorId, modInfo.productId, 8, 0, getUid(), "" + getFirmwareVersion(), contentVersion);
            }
            notifyUser(notice);
            resetSession();
            returnToIdle();
            result = true;
        } catch (OtaException ex) {
            Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary", ex);
            result = false;
        }
        return result;
    }

    private void onModDetach() {

    }

    /*** OTA Library methods ******************************************************************************/

    protected abstract boolean hasPendingUpdate();

    protected abstract void onCheckStarted();

    /**
     * Builds the columns of the mod row for a status code; update_status is always present and the
     * rest depend on the code. Code 1 stores the offered update's details, 0 and 5 clear them, 3
     * and 4 store installUri, and 6, 7 and 9 store failureCode. Codes 3 and 4 require a non-null
     * installUri, since toString is called on it.
     */
    protected ContentValues buildStatusValues(int mode) {
        ContentValues c = new ContentValues();
        c.put("update_status", mode);
        // A false managedOta is left out of the values rather than written as false.
        if (managedOta) {
            c.put("update_managed_ota", managedOta);
        }
        if (mode == 1) {
            c.put("update_version", contentVersion);
            c.put("update_details", releaseNotes);
            c.put("update_size", contentSize);
            c.put("update_batt", minBattery);
            c.put("mandatory", mandatory);
        } else if (mode == 3) {
            c.put("update_uri", installUri.toString());
        } else if (mode == 0 || mode == 5) {
            c.put("update_uri", "");
            c.put("update_version", "");
            c.put("update_details", "");
            c.put("update_size", 0);
            c.put("update_batt", 0);
        } else if (mode == 4) {
            c.put("update_uri", installUri.toString());
        } else if (mode == 6 ||
                mode == 9) {
            c.put("update_fail_code", failureCode);
        } else if (mode == 7) {
            c.put("update_fail_code", failureCode);
        }
        return c;
    }

    public abstract int getRetryPhase();


    /*** subclass helpers ******************************************************************************/
    abstract protected void setUiState(int status);

    /**
     * implemented  differently depending on context
     */
    abstract protected void notifyUser(UpdateNotice notice);

    protected abstract void recordFailure();

    protected abstract void onInstallStart();

    protected abstract void onInstallSuccess();

    /**
     * Service errors are only logged, so callers such as INSTALL_IN_PROGRESS.enter carry on as if
     * the install had started.
     */
    protected void startContentInstall() {
        try {
            otaService.startContentInstall(deviceId);
        } catch (OtaException ex) {
            Log.e("ModFirmwareUpdateMgr", "OtaException from startContentInstall", ex);
        }
    }

    /**
     * Reports the outcome to the OTA service; only FAILED carries failureCode, so failureCode must
     * be set before a FAILED report. Service errors are logged and otherwise ignored.
     */
    private void setContentStatus(Status status) {
        ContentUpdateStatus contentStatus = null;
        if (status == Status.FAILED) {
            contentStatus = new ContentUpdateStatus(status, failureCode, null, null);
        } else {
            contentStatus = new ContentUpdateStatus(status, null, null, null);

        }
        try {
            otaService.setContentUpdateStatus(deviceId, contentStatus);
        } catch (OtaException ex) {
            Log.e("ModFirmwareUpdateMgr", "OtaException from startContentInstall", ex);
        }
    }

    /*** state machine helpers ******************************************************************************/

    private void transitionTo(UpdateState newState) {
        if (debugLogging)
            Log.d("ModFirmwareUpdateMgr", "Model:" + getContextKey() + " pid: " + getPid() + " vid:" + getVid() + " uid:" + getUid() + " Moving from state " + state + " to " + newState);
        // exit runs on the old state, the field is assigned, then enter runs on the new one.
        // Because the field is set before enter, an enter that calls transitionTo itself, as
        // CHECK_CONTENT_RESPONSE_AVAILABLE always does and others do under autoAdvance, nests, and
        // the innermost target is the state left when the outer call returns. Moving to the
        // current state runs its exit and enter again.
        state.exit(this);
        state = newState;
        state.enter(this);
    }

    private void setStateQuietly(UpdateState newState) {
        // Switches state without exit or enter; the waiting states use it when a download moves
        // again, so DOWNLOAD_IN_PROGRESS.enter does not call startContentDownload and send a
        // second request.
        state = newState;
    }

    void deleteTempFiles() {
        // carefully remove our temp files.
        try {
            // Deletes each listed path that exists; an exception stops the loop and is swallowed,
            // so later files in the list may remain.
            if (tempFiles != null) {
                for (Uri uri : tempFiles) {
                    File f = new File(uri.getPath());
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * set to do-nothing values so a subsequent check for firmware will work
     */
    private void resetSession() {
        // Clears everything the last update stored, deletes temp files and sets UI state 0, so a
        // following check starts fresh. It leaves state, deviceId, checkReason and autoAdvance as
        // they are; callers that end a session follow it with returnToIdle.
        checkResponse = null;
        downloadedBytes = 0;
        deleteTempFiles();
        tempFiles = null;
        installUri = null;
        contentVersion = null;
        releaseNotes = null;
        minBattery = 0;
        mandatory = false;
        contentSize = 0;
        progressLogged = false;
        managedOta = false;
        downloadProgress = -1;
        networkType = NetworkType.WIFI_ONLY;
        failureCode = "";
        setUiState(0);
    }

    private void returnToIdle() {
        // IDLE.enter does nothing, so the only follow-up is onSessionComplete, which runs after
        // the transition, when isBusy already reports false.
        transitionTo(UpdateState.IDLE);
        otaHost.onSessionComplete(this);
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    /**
     * Each UpdateState constant implements these three methods; the session calls handleEvent from
     * its entry points and calls exit and enter only from transitionTo.
     */
    public interface StateHandler {
        /**
         * notification on state being entered
         * May trigger additional UI events
         */
        void enter(ModUpdateSession session);

        /**
         * notification on state being departed.  Prepare for a transition
         */
        void exit(ModUpdateSession session);

        /**
         * Returns true when the event was accepted; startDownload and checkForUpdates notify the
         * user on false, and the other callers ignore it. arg and arg2 carry the payload, such as
         * a CheckResponse, a DownloadInfo with its ContentInfo, an Integer result or a Uri.
         */
        boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2);
    }


    /**
     * Entry methods and library callbacks each send one of these to the current state;
     * cancellation does not use an event and calls cancelUpdate directly.
     */
    enum UpdateEvent {
        CHECK_FOR_UPDATES,
        UPDATE_CHECK_RESULTS,
        START_DOWNLOAD,
        DOWNLOAD_STATUS,
        MOD_ATTACH,
        MOD_DETACH,
        START_INSTALL,
        INSTALL_DONE,
        UPDATE_FAILED_FROM_SERVER,
        START_RECOVERY,
        INSTALL_FAIL,
        CHANGE_DOWNLOAD_PREFS,
        CONTENT_INFO_UPDATED
    }

    /**
     * State wiring
     */
    enum UpdateState implements StateHandler {
        /**
         * Starting state; its enter and exit do nothing, so returning here has no side effects.
         */
        IDLE {
            @Override
            public void enter(ModUpdateSession session) {
            }

            @Override
            public void exit(ModUpdateSession session) {
            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "IDLE Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        session.registerWithPolling(0);
                        result = true;
                        break;
                    case CHECK_FOR_UPDATES:
                        // A check registers first unless hasPendingUpdate reports a pending
                        // update; either way the check itself starts in
                        // CHECKING_FOR_UPDATES.enter.
                        if (!session.hasPendingUpdate()) {
                            session.registerWithPolling(0);
                        }
                        session.transitionTo(CHECKING_FOR_UPDATES);
                        result = true;
                        break;
                    // Results arriving while idle are handled as in CHECKING_FOR_UPDATES and
                    // evaluated on entering CHECK_CONTENT_RESPONSE_AVAILABLE.
                    case UPDATE_CHECK_RESULTS:
                        session.checkResponse = (CheckResponse) arg;
                        session.transitionTo(CHECK_CONTENT_RESPONSE_AVAILABLE);
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case START_RECOVERY:
                        session.transitionTo(RECOVERY);
                        result = true;
                        break;
                    case INSTALL_FAIL:
                        Integer error = (Integer) arg;
                        if (debugLogging)
                            Log.d("ModFirmwareUpdateMgr", "INSTALL_FAIL error:" + error);
                        // Only error 3 is accepted while idle: it records a low-battery failure
                        // and waits for battery in recovery; any other code is refused.
                        if (error.intValue() == 3) {
                            session.failureCode = "Low Battery";
                            session.recordFailure();
                            session.transitionTo(UpdateState.RECOVERY_WAITING_FOR_BATTERY);
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        },
        CHECKING_FOR_UPDATES {
            @Override
            public void enter(ModUpdateSession session) {
                // When the check cannot be started, resetSession runs before notifyUser here, and
                // the session then returns to IDLE.
                boolean result = session.checkForNewFirmware();
                if (!result) {
                    session.resetSession();
                    session.notifyUser(UpdateNotice.NOTIFY_CHECK_UPDATE_ERROR);
                    session.returnToIdle();
                }
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "CHECKING_FOR_UPDATES Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        // A true registration result means one was needed and accepted, so the
                        // running check is cancelled and CHECKING_FOR_UPDATES is entered again to
                        // check afresh; when nothing needed registering the check carries on. The
                        // event counts as handled either way.
                        result = session.registerWithPolling(0);
                        if (result) {
                            try {
                                session.otaService.cancelContentUpdate(session.deviceId, "user declined to accept the upgrade");
                            } catch (OtaException ex) {
                                Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary", ex);
                            }
                            session.resetSession();
                            session.transitionTo(UpdateState.CHECKING_FOR_UPDATES);
                        }
                        result = true;
                        break;
                    case CHECK_FOR_UPDATES:
                        result = true;
                        break;
                    case UPDATE_CHECK_RESULTS:
                        session.checkResponse = (CheckResponse) arg;
                        session.transitionTo(CHECK_CONTENT_RESPONSE_AVAILABLE);
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case UPDATE_FAILED_FROM_SERVER:
                        session.notifyUser(UpdateNotice.NOTIFY_CONTENT_UPDATE_FAILED);
                        session.resetSession();
                        session.returnToIdle();
                        result = true;
                        break;
                    case CONTENT_INFO_UPDATED:
                        session.notifyUser(UpdateNotice.NOTIFY_UPDATE_AVAILABLE);
                        session.transitionTo(UpdateState.WAIT_FOR_DOWNLOAD_REQUEST);
                        result = true;
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        },
        /**
         * Transient state: acts on the server's response to an update check.
         */
        CHECK_CONTENT_RESPONSE_AVAILABLE {
            @Override
            public void enter(ModUpdateSession session) {
                // handleCheckResponse has already notified the user and returns the next state. A
                // non-IDLE result is entered directly; IDLE means the check is over, so the
                // session is cleared and handed back to the host. Either way this state is left
                // before enter returns.
                UpdateState nextState = session.handleCheckResponse(session.checkResponse);
                if (nextState != UpdateState.IDLE) {
                    session.transitionTo(nextState);
                } else {
                    // During retry phase 3 a check that ends without an update also logs checkin
                    // status 10.
                    if (session.getRetryPhase() == 3) {
                        session.reportStatus(10);
                    }
                    session.resetSession();
                    session.returnToIdle();
                }
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                // Every event is refused in this state.
                return false;
            }
        },
        /**
         * An update is available; waits for a download request.
         * Re-attaching the mod cancels the update and restarts the check.
         */
        WAIT_FOR_DOWNLOAD_REQUEST {
            @Override
            public void enter(ModUpdateSession session) {
                // UI state 1 matches restoreState code 1. With autoAdvance the download starts at
                // once; otherwise START_DOWNLOAD or a server failure moves on.
                session.setUiState(1);
                if (session.autoAdvance) {
                    session.transitionTo(UpdateState.DOWNLOAD_IN_PROGRESS);
                }
            }

            @Override
            public void exit(ModUpdateSession session) {
            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "WAIT_FOR_DOWNLOAD_REQUEST Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    // An accepted re-registration cancels the offered update on the server and
                    // checks again, so the offer reflects the new registration; a cancel error is
                    // only logged.
                    case MOD_ATTACH:
                        result = session.registerWithPolling(0);
                        if (result) {
                            try {
                                session.otaService.cancelContentUpdate(session.deviceId, "user declined to accept the download");
                            } catch (OtaException ex) {
                                Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary", ex);
                            }
                            session.resetSession();
                            session.transitionTo(UpdateState.CHECKING_FOR_UPDATES);
                        }
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case UPDATE_FAILED_FROM_SERVER:
                        session.notifyUser(UpdateNotice.NOTIFY_CONTENT_UPDATE_FAILED);
                        session.resetSession();
                        session.returnToIdle();
                        result = true;
                        break;
                    // New content info only notifies again, since the state already waits for a
                    // download request.
                    case CONTENT_INFO_UPDATED:
                        session.notifyUser(UpdateNotice.NOTIFY_UPDATE_AVAILABLE);
                        result = true;
                        break;
                    case START_DOWNLOAD:
                        session.transitionTo(UpdateState.DOWNLOAD_IN_PROGRESS);
                        result = true;
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        },
        /**
         * Entered when a download fails.
         * A download request starts it again; re-attaching the mod restarts the update check.
         */
        DOWNLOAD_FAILED {
            @Override
            public void enter(ModUpdateSession session) {
                // UI state 7 matches restoreState code 7. With autoAdvance the failure goes to the
                // server with failureCode and the session ends; otherwise START_DOWNLOAD retries
                // and an accepted re-registration restarts the check.
                session.setUiState(7);
                if (session.autoAdvance) {
                    session.setContentStatus(Status.FAILED);
                    session.resetSession();
                    session.returnToIdle();
                }
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "DOWNLOAD_FAIL Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        result = session.registerWithPolling(0);
                        if (result) {
                            try {
                                session.otaService.cancelContentUpdate(session.deviceId, "script aborted");
                            } catch (OtaException ex) {
                                Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary", ex);
                            }
                            session.resetSession();
                            session.transitionTo(UpdateState.CHECKING_FOR_UPDATES);
                        }
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case UPDATE_FAILED_FROM_SERVER:
                        UpdateFailureInfo updateFailureInfo = (UpdateFailureInfo) arg;
                        Log.d("ModFirmwareUpdateMgr", "UPDATE_FAILED_FROM_SERVER: failureCode:" + updateFailureInfo.getFailureCode());
                        session.failureCode = updateFailureInfo.getFailureReason();
                        session.recordFailure();
                        session.notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL_CANCELLED_BY_SERVER);
                        session.resetSession();
                        session.returnToIdle();
                        result = true;
                        break;
                    case CONTENT_INFO_UPDATED:
                        session.notifyUser(UpdateNotice.NOTIFY_UPDATE_AVAILABLE);
                        session.transitionTo(UpdateState.WAIT_FOR_DOWNLOAD_REQUEST);
                        result = true;
                        break;
                    case START_DOWNLOAD:
                        session.transitionTo(UpdateState.DOWNLOAD_IN_PROGRESS);
                        result = true;
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        },
        /***
         *  Waiting for a network connection.
         *  Re-attaching the mod restarts the update check.
         */
        WAITING_FOR_NETWORK {
            @Override
            public void enter(ModUpdateSession session) {
                // UI state 8 is shared with WAITING_FOR_WIFI, so both waits look alike to the UI
                // and a restore of code 8 brings back WAITING_FOR_NETWORK.
                session.setUiState(8);
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "WAITING_FOR_NETWORK handling " + event);
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        result = session.registerWithPolling(0);
                        if (result) {
                            try {
                                session.otaService.cancelContentUpdate(session.deviceId, "user declined to accept the download");
                            } catch (OtaException ex) {
                                Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary", ex);
                            }

                            session.resetSession();
                            session.transitionTo(UpdateState.CHECKING_FOR_UPDATES);
                        }
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case UPDATE_FAILED_FROM_SERVER:
                        UpdateFailureInfo updateFailureInfo = (UpdateFailureInfo) arg;
                        Log.d("ModFirmwareUpdateMgr", "UPDATE_FAILED_FROM_SERVER: failureCode:" + updateFailureInfo.getFailureCode());
                        session.failureCode = updateFailureInfo.getFailureReason();
                        session.recordFailure();
                        session.notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL_CANCELLED_BY_SERVER);
                        session.resetSession();
                        session.returnToIdle();
                        result = true;
                        break;
                    case CONTENT_INFO_UPDATED:
                        session.notifyUser(UpdateNotice.NOTIFY_UPDATE_AVAILABLE);
                        session.transitionTo(UpdateState.WAIT_FOR_DOWNLOAD_REQUEST);
                        result = true;
                        break;
                    case DOWNLOAD_STATUS:
                        DownloadInfo downloadInfo = (DownloadInfo) arg;
                        ContentInfo contentInfo = (ContentInfo) arg2;
                        int downloadResult = session.handleDownloadStatus(downloadInfo, contentInfo);
                        // handleDownloadStatus returns 4 for a finished download with a location,
                        // 1 for a failure, 3 for lack of space, 8 for a Wi-Fi pause, 2 for a
                        // network pause and 6 for progress; here 2 keeps waiting.
                        if (downloadResult == 4) {
                            session.transitionTo(UpdateState.DOWNLOAD_COMPLETE);
                        } else if ((downloadResult == 1) ||
                                (downloadResult == 5)) {
                            session.transitionTo(UpdateState.DOWNLOAD_FAILED);
                        } else if (downloadResult == 3) {
                            session.transitionTo(UpdateState.WAITING_FOR_DOWNLOAD_SPACE);
                        } else if (downloadResult == 8) {
                            session.transitionTo(UpdateState.WAITING_FOR_WIFI);
                        } else if (downloadResult == 6) {
                            // Code 6 comes from progress, another pause reason or a null report;
                            // the state changes quietly with UI state 2 instead of entering
                            // DOWNLOAD_IN_PROGRESS, whose enter would send a new download request.
                            session.setUiState(2);
                            // download resumed: switch state without re-entering it
                            session.setStateQuietly(UpdateState.DOWNLOAD_IN_PROGRESS);
                        }
                        result = true;
                        break;
                    // A preference change requests the download again with the networkType that
                    // changeDownloadPref has already set, for example allowing mobile data while
                    // waiting.
                    case CHANGE_DOWNLOAD_PREFS:
                        session.startContentDownload();
                    default:
                        result = false;
                }
                return result;
            }
        },
        /***
         *  Waiting for a Wi-Fi connection.
         *  Re-attaching the mod restarts the update check.
         */
        WAITING_FOR_WIFI {
            @Override
            public void enter(ModUpdateSession session) {
                session.setUiState(8);
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "WAITING_FOR_WIFI handling " + event);
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        result = session.registerWithPolling(0);
                        if (result) {
                            try {
                                session.otaService.cancelContentUpdate(session.deviceId, "user declined to accept the download");
                            } catch (OtaException ex) {
                                Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary", ex);
                            }

                            session.resetSession();
                            session.transitionTo(UpdateState.CHECKING_FOR_UPDATES);
                        }
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case UPDATE_FAILED_FROM_SERVER:
                        UpdateFailureInfo updateFailureInfo = (UpdateFailureInfo) arg;
                        Log.d("ModFirmwareUpdateMgr", "UPDATE_FAILED_FROM_SERVER: failureCode:" + updateFailureInfo.getFailureCode());
                        session.failureCode = updateFailureInfo.getFailureReason();
                        session.recordFailure();
                        session.notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL_CANCELLED_BY_SERVER);
                        session.resetSession();
                        session.returnToIdle();
                        result = true;
                        break;
                    case CONTENT_INFO_UPDATED:
                        session.notifyUser(UpdateNotice.NOTIFY_UPDATE_AVAILABLE);
                        session.transitionTo(UpdateState.WAIT_FOR_DOWNLOAD_REQUEST);
                        result = true;
                        break;
                    case DOWNLOAD_STATUS:
                        DownloadInfo downloadInfo = (DownloadInfo) arg;
                        ContentInfo contentInfo = (ContentInfo) arg2;
                        int downloadResult = session.handleDownloadStatus(downloadInfo, contentInfo);
                        if (downloadResult == 4) {
                            session.transitionTo(UpdateState.DOWNLOAD_COMPLETE);
                        } else if ((downloadResult == 1) ||
                                (downloadResult == 5)) {
                            session.transitionTo(UpdateState.DOWNLOAD_FAILED);
                        } else if (downloadResult == 3) {
                            session.transitionTo(UpdateState.WAITING_FOR_DOWNLOAD_SPACE);
                        } else if (downloadResult == 2) {
                            // A network pause moves to WAITING_FOR_NETWORK, while a further Wi-Fi
                            // pause (8) stays here and handleDownloadStatus skips its notice
                            // because the state already is WAITING_FOR_WIFI.
                            session.transitionTo(UpdateState.WAITING_FOR_NETWORK);
                        } else if (downloadResult == 6) {
                            session.setUiState(2);
                            // download resumed: switch state without re-entering it
                            session.setStateQuietly(UpdateState.DOWNLOAD_IN_PROGRESS);
                        }
                        result = true;
                        break;
                    case CHANGE_DOWNLOAD_PREFS:
                        session.startContentDownload();
                    default:
                        result = false;
                }
                return result;
            }
        },
        /***
         * Not enough space on the device for the download;
         * a download request tries again.
         */
        WAITING_FOR_DOWNLOAD_SPACE {
            @Override
            public void enter(ModUpdateSession session) {
                // UI state 9. With autoAdvance the FAILED report and reset end the session;
                // otherwise a new START_DOWNLOAD retries, for example after space has been freed.
                session.setUiState(9);
                if (session.autoAdvance) {
                    session.setContentStatus(Status.FAILED);
                    session.resetSession();
                    session.returnToIdle();
                }
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "WAITING_FOR_DOWNLOAD_SPACE handling " + event);
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        result = session.registerWithPolling(0);
                        if (result) {
                            try {
                                session.otaService.cancelContentUpdate(session.deviceId, "user declined to accept the download");
                            } catch (OtaException ex) {
                                Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary", ex);
                            }
                            session.resetSession();
                            session.transitionTo(UpdateState.CHECKING_FOR_UPDATES);
                        }
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case UPDATE_FAILED_FROM_SERVER:
                        UpdateFailureInfo updateFailureInfo = (UpdateFailureInfo) arg;
                        Log.d("ModFirmwareUpdateMgr", "UPDATE_FAILED_FROM_SERVER: failureCode:" + updateFailureInfo.getFailureCode());
                        session.failureCode = updateFailureInfo.getFailureReason();
                        session.recordFailure();
                        session.notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL_CANCELLED_BY_SERVER);
                        session.resetSession();
                        session.returnToIdle();
                        result = true;
                        break;
                    case CONTENT_INFO_UPDATED:
                        session.notifyUser(UpdateNotice.NOTIFY_UPDATE_AVAILABLE);
                        session.transitionTo(UpdateState.WAIT_FOR_DOWNLOAD_REQUEST);
                        result = true;
                        break;
                    // Unlike the network and Wi-Fi waits, this state accepts START_DOWNLOAD and
                    // enters DOWNLOAD_IN_PROGRESS, which sends a fresh request.
                    case START_DOWNLOAD:
                        session.transitionTo(UpdateState.DOWNLOAD_IN_PROGRESS);
                        result = true;
                        break;
                    case DOWNLOAD_STATUS:
                        DownloadInfo downloadInfo = (DownloadInfo) arg;
                        ContentInfo contentInfo = (ContentInfo) arg2;
                        int downloadResult = session.handleDownloadStatus(downloadInfo, contentInfo);
                        // A further lack-of-space report (3) keeps the state, but
                        // handleDownloadStatus still notifies and records the failure each time.
                        if (downloadResult == 4) {
                            session.transitionTo(UpdateState.DOWNLOAD_COMPLETE);
                        } else if ((downloadResult == 1) ||
                                (downloadResult == 5)) {
                            session.transitionTo(UpdateState.DOWNLOAD_FAILED);
                        } else if (downloadResult == 6) {
                            session.setUiState(2);
                            // download resumed: switch state without re-entering it
                            session.setStateQuietly(UpdateState.DOWNLOAD_IN_PROGRESS);
                        } else if (downloadResult == 8) {
                            session.transitionTo(UpdateState.WAITING_FOR_WIFI);
                        } else if (downloadResult == 2) {
                            session.transitionTo(UpdateState.WAITING_FOR_NETWORK);
                        }
                        result = true;
                        break;
                    case CHANGE_DOWNLOAD_PREFS:
                        session.startContentDownload();
                    default:
                        result = false;
                }
                return result;
            }
        },
        /***
         * Sending download request. If the download fails, transition to DOWNLOAD_FAILED. Download completion or state
         * change is reported by a separate event.
         */
        DOWNLOAD_IN_PROGRESS {
            @Override
            public void enter(ModUpdateSession session) {
                // pass this command down to our content manager
                boolean result = session.startContentDownload();
                //If immediate failure then handle that
                if (!result) {
                    // A refused request counts as an immediate download failure with failure code
                    // "runtimeexception"; DOWNLOAD_FAILED.enter then sets UI state 7 again and,
                    // under autoAdvance, reports it.
                    session.failureCode = "runtimeexception";
                    session.setUiState(7);
                    session.notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL);
                    session.transitionTo(UpdateState.DOWNLOAD_FAILED);
                } else {
                    // UI state 2 is set only once the request has gone through.
                    session.setUiState(2);
                }
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "DOWNLOAD_IN_PROGRESS Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    // Attaching during a download only re-registers; unlike the waiting states it
                    // never cancels the running download.
                    case MOD_ATTACH:
                        session.registerWithPolling(0);
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case UPDATE_FAILED_FROM_SERVER:
                        UpdateFailureInfo updateFailureInfo = (UpdateFailureInfo) arg;
                        Log.d("ModFirmwareUpdateMgr", "UPDATE_FAILED_FROM_SERVER: failureCode:" + updateFailureInfo.getFailureCode());
                        session.failureCode = updateFailureInfo.getFailureReason();
                        session.recordFailure();
                        session.notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL_CANCELLED_BY_SERVER);
                        session.resetSession();
                        session.returnToIdle();
                        result = true;
                        break;
                    case DOWNLOAD_STATUS:
                        DownloadInfo downloadInfo = (DownloadInfo) arg;
                        ContentInfo contentInfo = (ContentInfo) arg2;
                        int downloadResult = session.handleDownloadStatus(downloadInfo, contentInfo);
                        // Progress (6) needs no transition, so the state stays while
                        // handleDownloadStatus updates downloadProgress and notifies.
                        if (downloadResult == 4) {
                            session.transitionTo(UpdateState.DOWNLOAD_COMPLETE);
                        } else if ((downloadResult == 1) ||
                                (downloadResult == 5)) {
                            session.transitionTo(UpdateState.DOWNLOAD_FAILED);
                        } else if (downloadResult == 3) {
                            session.transitionTo(UpdateState.WAITING_FOR_DOWNLOAD_SPACE);
                        } else if (downloadResult == 8) {
                            session.transitionTo(UpdateState.WAITING_FOR_WIFI);
                        } else if (downloadResult == 2) {
                            session.transitionTo(UpdateState.WAITING_FOR_NETWORK);
                        }
                        result = true;
                        break;
                    case CHANGE_DOWNLOAD_PREFS:
                        session.startContentDownload();
                    default:
                        result = false;
                }
                return result;
            }
        },
        /***
         *  This state remains active until an install is requested, the install fails
         *  or a recovery starts.
         */
        DOWNLOAD_COMPLETE {
            @Override
            public void enter(ModUpdateSession session) {
                // UI state 3 and the done notice are repeated on each entry. installUri was set by
                // handleDownloadStatus or restoreState; with autoAdvance the install starts at
                // once.
                session.setUiState(3);
                session.notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_DONE);
                if (session.autoAdvance) {
                    session.transitionTo(UpdateState.INSTALL_IN_PROGRESS);
                }
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "DOWNLOAD_COMPLETE Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        session.registerWithPolling(0);
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case START_RECOVERY:
                        session.transitionTo(UpdateState.RECOVERY);
                        result = true;
                        break;
                    case INSTALL_FAIL:
                        Integer error = (Integer) arg;
                        if (debugLogging)
                            Log.d("ModFirmwareUpdateMgr", "INSTALL_FAIL error:" + error);
                        // Error 1 waits for battery before a normal install and 3 waits for
                        // battery in recovery; any other code calls startContentInstall, records
                        // "UpgradeSource.verifyFile failed" and moves to INSTALL_FAILED.
                        if (error.intValue() == 1) {
                            session.failureCode = "Low Battery";
                            session.recordFailure();
                            session.transitionTo(INSTALL_WAITING_FOR_BATTERY);
                        } else if (error.intValue() == 3) {
                            session.failureCode = "Low Battery";
                            session.recordFailure();
                            session.transitionTo(RECOVERY_WAITING_FOR_BATTERY);
                        } else {
                            session.startContentInstall();
                            session.failureCode = "UpgradeSource.verifyFile failed";
                            session.recordFailure();
                            session.transitionTo(UpdateState.INSTALL_FAILED);
                        }
                        result = true;
                        break;
                    case START_DOWNLOAD:
                        // With installUri already known, a new download request only repeats the
                        // done notice instead of fetching again.
                        if (session.installUri != null) {
                            session.notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_DONE);
                        } else {
                            session.transitionTo(UpdateState.DOWNLOAD_IN_PROGRESS);
                        }
                        result = true;
                        break;
                    case START_INSTALL:
                        // The caller's Uri replaces installUri before the install starts.
                        session.installUri = (Uri) arg;
                        session.transitionTo(UpdateState.INSTALL_IN_PROGRESS);
                        result = true;
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        },
        /***
         * This state persists while an install is active, until it succeeds,
         * fails or a recovery starts.
         */
        INSTALL_IN_PROGRESS {
            @Override
            public void enter(ModUpdateSession session) {
                // pass this command down to our content manager
                session.startContentInstall();
                // The install is requested before UI state 4 and onInstallStart; a service error
                // is only logged, so the state waits for INSTALL_DONE or INSTALL_FAIL either way.
                session.setUiState(4);
                session.onInstallStart();
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "INSTALL_IN_PROGRESS Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        session.registerWithPolling(0);
                        // After a reattach the flasher is asked whether this mod's vendor, product
                        // and uid still have a flash pending. If not, the install is taken as
                        // finished: SUCCESS goes to the server and the session ends without
                        // onInstallSuccess. With a flash pending the state stays.
                        ModFirmwareLoader modStatus = session.otaHost.modProvider.getFlasher();
                        boolean isOTAing = modStatus.isFlashPending(session.modInfo.vendorId, session.modInfo.productId, session.modInfo.uid);
                        if (!isOTAing) {
                            if (debugLogging)
                                Log.d("ModFirmwareUpdateMgr", "MOD_ATTACH in install progress,so reset session");
                            session.setContentStatus(Status.SUCCESS);
                            session.resetSession();
                            session.returnToIdle();
                        }
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case START_RECOVERY:
                        session.transitionTo(UpdateState.RECOVERY);
                        result = true;
                        break;
                    case INSTALL_FAIL:
                        Integer error = (Integer) arg;
                        if (debugLogging)
                            Log.d("ModFirmwareUpdateMgr", "INSTALL_FAIL error:" + error);
                        if (error.intValue() == 3) {
                            session.failureCode = "Low Battery";
                            session.recordFailure();
                            session.transitionTo(RECOVERY_WAITING_FOR_BATTERY);
                            result = true;
                        } else {
                            result = false;
                        }
                        break;

                    case INSTALL_DONE:
                        // Status 0 reports SUCCESS and calls onInstallSuccess while the session
                        // data is still set, then resets and goes idle; any other status records
                        // "script aborted" and enters INSTALL_FAILED, which reports FAILED with
                        // that code.
                        int status = (Integer) arg;
                        if (status == 0) {
                            session.setContentStatus(Status.SUCCESS);
                            session.onInstallSuccess();
                            session.resetSession();
                            session.returnToIdle();
                        } else {
                            session.failureCode = "script aborted";
                            session.recordFailure();
                            session.transitionTo(INSTALL_FAILED);
                        }
                        result = true;
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        },
        INSTALL_FAILED {
            @Override
            public void enter(ModUpdateSession session) {
                // failureCode is sent with the FAILED report, and each transition into this state
                // sets it first. The session stays here until recovery, a cancel or autoAdvance
                // ends it.
                session.setContentStatus(Status.FAILED);
                session.setUiState(6);
                if (session.autoAdvance) {
                    session.setContentStatus(Status.FAILED);
                    session.resetSession();
                    session.returnToIdle();
                }
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "INSTALL_FAILED Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        session.registerWithPolling(0);
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case START_RECOVERY:
                        session.transitionTo(UpdateState.RECOVERY);
                        result = true;
                        break;
                    case INSTALL_FAIL:
                        Integer error = (Integer) arg;
                        if (debugLogging)
                            Log.d("ModFirmwareUpdateMgr", "INSTALL_FAIL error:" + error);
                        if (error.intValue() == 3) {
                            session.failureCode = "Low Battery";
                            session.recordFailure();
                            session.transitionTo(RECOVERY_WAITING_FOR_BATTERY);
                            result = true;
                        } else {
                            result = false;
                        }
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        },
        INSTALL_WAITING_FOR_BATTERY {
            @Override
            public void enter(ModUpdateSession session) {
                // UI state 11; START_INSTALL stores the given file and enters INSTALL_IN_PROGRESS
                // again.
                session.setUiState(11);
                if (session.autoAdvance) {
                    session.setContentStatus(Status.FAILED);
                    session.resetSession();
                    session.returnToIdle();
                }
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "INSTALL_WAITING_FOR_BATTERY Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        session.registerWithPolling(0);
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case INSTALL_FAIL:
                        Integer error = (Integer) arg;
                        if (debugLogging)
                            Log.d("ModFirmwareUpdateMgr", "INSTALL_FAIL error:" + error);
                        // Another error 1 re-enters this same state, running enter again (UI state
                        // 11 and the autoAdvance check); any other code calls startContentInstall,
                        // records "script aborted" and moves to INSTALL_FAILED.
                        if (error.intValue() == 1) {
                            session.failureCode = "Low Battery";
                            session.recordFailure();
                            session.transitionTo(INSTALL_WAITING_FOR_BATTERY);
                            result = true;
                        } else {
                            session.startContentInstall();
                            session.failureCode = "script aborted";
                            session.recordFailure();
                            session.transitionTo(UpdateState.INSTALL_FAILED);
                            result = true;
                        }
                        break;
                    case START_INSTALL:
                        session.installUri = (Uri) arg;
                        session.transitionTo(UpdateState.INSTALL_IN_PROGRESS);
                        result = true;
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        },
        RECOVERY {
            @Override
            public void enter(ModUpdateSession session) {
                // UI state 10 and checkin status 9 on each entry; with autoAdvance the recovery is
                // reported as FAILED and the session ends at once.
                session.setUiState(10);
                session.reportStatus(9);
                if (session.autoAdvance) {
                    session.setContentStatus(Status.FAILED);
                    session.resetSession();
                    session.returnToIdle();
                }
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "RECOVERY Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        session.registerWithPolling(0);
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case INSTALL_FAIL:
                        Integer error = (Integer) arg;
                        if (debugLogging)
                            Log.d("ModFirmwareUpdateMgr", "INSTALL_FAIL error:" + error);
                        // Only error 1 moves to RECOVERY_WAITING_FOR_BATTERY; other codes are
                        // accepted with no change, so recovery keeps waiting.
                        if (error.intValue() == 1) {
                            session.failureCode = "Low Battery";
                            session.recordFailure();
                            session.transitionTo(RECOVERY_WAITING_FOR_BATTERY);
                        }
                        result = true;
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        },
        RECOVERY_WAITING_FOR_BATTERY {
            @Override
            public void enter(ModUpdateSession session) {
                // UI state 12. This state has no autoAdvance exit; only START_RECOVERY, a cancel
                // or restoreState leave it.
                session.setUiState(12);
            }

            @Override
            public void exit(ModUpdateSession session) {

            }

            @Override
            public boolean handleEvent(ModUpdateSession session, UpdateEvent event, Object arg, Object arg2) {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "RECOVERY_WAITING_FOR_BATTERY Handling event " + event + "Model:" + session.getContextKey() + " pid: " + session.getPid() + " vid:" + session.getVid() + " uid:" + session.getUid());
                boolean result = false;
                switch (event) {
                    case MOD_ATTACH:
                        session.registerWithPolling(0);
                        result = true;
                        break;
                    case MOD_DETACH:
                        session.onModDetach();
                        result = true;
                        break;
                    case START_RECOVERY:
                        session.transitionTo(RECOVERY);
                        result = true;
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        };
    }

    private UpdateState handleCheckResponse(CheckResponse response) {
        UpdateState dstate;
        // Returns the state to enter after a check and sends the matching notice. An error code is
        // looked at first: network or no-Wi-Fi errors give NOTIFY_CHECK_UPDATE_ERROR, other errors
        // NOTIFY_UPDATE_NOT_AVAILABLE, and both end in IDLE. Without an error the content status
        // decides.
        if (response.getCheckErrorCode() != CheckResponse.CheckErrorCode.ERROR_NONE) {
            Log.e("ModFirmwareUpdateMgr", "checkContentResponse failed for device " + getUid() + " with error: " + response.getCheckErrorCode());
            CheckResponse.CheckErrorCode errorCode = response.getCheckErrorCode();
            if (errorCode == CheckResponse.CheckErrorCode.ERROR_NETWORK || errorCode == CheckResponse.CheckErrorCode.ERROR_NO_WIFI) {
                notifyUser(UpdateNotice.NOTIFY_CHECK_UPDATE_ERROR);
            } else {
                notifyUser(UpdateNotice.NOTIFY_UPDATE_NOT_AVAILABLE);
            }
            dstate = UpdateState.IDLE;
        } else if (CheckResponse.ContentStatus.CONTENT_AVAILABLE == response.getContentStatus()) {
            // Offered content copies its version, notes, forced flag and size into the session for
            // notifications and the status row, then waits for a download request.
            ContentInfo contentInfo = response.getContentInfo();
            contentVersion = contentInfo.getVersion();
            if (debugLogging)
                Log.d("ModFirmwareUpdateMgr", "checkContentResponse CONTENT_AVAILABLE ver:" + contentVersion + " curr version:" + getFirmwareVersion());
            if (contentInfo instanceof AccessoryContentInfo) {
                releaseNotes = ((AccessoryContentInfo) contentInfo).getReleaseNotes();
            }
            mandatory = contentInfo.isForced();
            contentSize = contentInfo.getSize();
            notifyUser(UpdateNotice.NOTIFY_UPDATE_AVAILABLE);
            dstate = UpdateState.WAIT_FOR_DOWNLOAD_REQUEST;
        } else if ((CheckResponse.ContentStatus.CONTENT_UPDATE_IN_PROGRESS == response.getContentStatus()) ||
                (CheckResponse.ContentStatus.CONTENT_DOWNLOAD_IN_PROGRESS == response.getContentStatus())) {
            // An update already in progress is stale: cancel it and check again.
            resetSession();
            // An update the server already has under way for this device is cancelled and the
            // check runs again through CHECKING_FOR_UPDATES; if cancelling throws, the check ends
            // in IDLE with a check error notice. resetSession has already run, so checkResponse is
            // null by then.
            try {
                if (debugLogging)
                    Log.d("ModFirmwareUpdateMgr", "cancelling content update");
                otaService.cancelContentUpdate(deviceId, "cleaning up old version");
                dstate = UpdateState.CHECKING_FOR_UPDATES;
            } catch (OtaException ex) {
                Log.e("ModFirmwareUpdateMgr", "OtaException from OtaLibrary while canceling", ex);
                notifyUser(UpdateNotice.NOTIFY_CHECK_UPDATE_ERROR);
                dstate = UpdateState.IDLE;
            }
        } else if (CheckResponse.ContentStatus.CONTENT_CHECK_FAILED == response.getContentStatus()) {
            // A failed content check is reported as a transient check error rather than as no
            // update available.
            Log.e("ModFirmwareUpdateMgr", "checkContentResponse failed for device " + getUid() + " with error: " + response.getCheckErrorCode());
            notifyUser(UpdateNotice.NOTIFY_CHECK_UPDATE_ERROR);
            dstate = UpdateState.IDLE;
        } else {  // we don't need it
            notifyUser(UpdateNotice.NOTIFY_UPDATE_NOT_AVAILABLE);
            if (debugLogging)
                Log.d("ModFirmwareUpdateMgr", "No Update for this compatible mod ");
            // Any other content status, including no update, ends in IDLE with
            // NOTIFY_UPDATE_NOT_AVAILABLE.
            dstate = UpdateState.IDLE;
        }
        return dstate;
    }

    /**
     * Returns the update status code that results from a download status report.
     */
    public int handleDownloadStatus(DownloadInfo downloadInfo, ContentInfo contentInfo) {
        // Turns a download report into a code for the state handlers, notifying, recording
        // failures and logging along the way. 6 is the default, so a null report or an unmatched
        // status yields the progress code.
        int result = 6;
        if (downloadInfo != null) {
            if (downloadInfo.getDownloadStatus() == DownloadInfo.DownloadStatus.FAILED) {
                // A failure always sets failureCode to the error's name and calls recordFailure
                // before the specific notice. Space errors map to 3 and EAI_MEMORY, every other
                // error to 1 and EAI_FAIL, the errno logged with checkin status 7.
                failureCode = downloadInfo.getErrorCode().toString();
                recordFailure();
                int errno;
                switch (downloadInfo.getErrorCode()) {
                    case ERROR_INSUFFICIENT_SPACE:
                    case ERROR_INSUFFICIENT_SPACE_REBOOT:
                        errno = OsConstants.EAI_MEMORY;
                        result = 3;
                        notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL_INSUFFICIENT_SPACE);
                        break;
                    case ERROR_VERIFICATION_FAILURE:
                    case ERROR_CONTENT_DISABLED:
                    case ERROR_INVALID_DOWNLOAD_DESCRIPTOR:
                    case ERROR_RETRIES_EXHAUSTED:
                    case ERROR_SERVER_UNAVAILABLE:
                    case ERROR_UNKNOWN:
                        errno = OsConstants.EAI_FAIL;
                        result = 1;
                        notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL);
                        break;
                    default:
                        errno = OsConstants.EAI_FAIL;
                        result = 1;
                        notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL);
                        break;
                }
                if (isEnabled()) {
                    otaHost.getCheckinHelper().logFirmwareUpdate(modInfo.vendorId, modInfo.productId, 7,
                            errno, getUid(), "" + getFirmwareVersion(), contentVersion);
                }
            } else if (downloadInfo.getDownloadStatus() == DownloadInfo.DownloadStatus.PAUSED) {
                // A pause yields 2 without network or 8 without Wi-Fi; the notice is skipped when
                // the session already waits in the matching state, so repeated pause reports do
                // not repeat it. Other pause reasons count as progress (6).
                switch (downloadInfo.getErrorCode()) {
                    case ERROR_NO_NETWORK:
                        result = 2;
                        if (state != UpdateState.WAITING_FOR_NETWORK) {
                            notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_NETWORK_ERROR);
                        }
                        break;
                    case ERROR_NO_WIFI:
                        result = 8;
                        if (state != UpdateState.WAITING_FOR_WIFI) {
                            notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_WIFI_ERROR);
                        }
                        break;
                    default:
                        result = 6;
                        break;
                }
            } else if (downloadInfo.getDownloadStatus() == DownloadInfo.DownloadStatus.DONE) {
                // A finished download sets progress to 100 even when no location comes back. The
                // location's path becomes a file Uri in installUri for the install; without a
                // location the download counts as failed (1) and logs EAI_FAIL.
                downloadProgress = 100;
                URI uri = downloadInfo.getDownloadLocation();
                if (uri != null) {
                    installUri = Uri.fromFile(new File(uri.getPath()));
                    result = 4;
                    Log.d("ModFirmwareUpdateMgr", "URI from download " + installUri.toString());
                } else {
                    result = 1;
                    notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_FAIL);
                    if (isEnabled()) {
                        otaHost.getCheckinHelper().logFirmwareUpdate(modInfo.vendorId, modInfo.productId, 7,
                                OsConstants.EAI_FAIL, getUid(), "" + getFirmwareVersion(), contentVersion);
                    }
                }
            } else if (downloadInfo.getDownloadStatus() == DownloadInfo.DownloadStatus.IN_PROGRESS) {
                result = 6;
                // The checkin status 4 entry is written on the first progress report of a download
                // only.
                if (!progressLogged) {
                    if (isEnabled()) {
                        otaHost.getCheckinHelper().logFirmwareUpdate(modInfo.vendorId, modInfo.productId, 4, 0, getUid(), "" + getFirmwareVersion(), contentVersion);
                    }
                    progressLogged = true;
                }
                long totalBytes = downloadInfo.getTotalBytes();
                downloadedBytes = downloadInfo.getBytesReceived();
                // The product is computed in long, so large files do not overflow: 5,242,880 of
                // 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25 percent.
                long progress = (downloadedBytes * 100) / totalBytes;
                downloadProgress = (int) progress;
                notifyUser(UpdateNotice.NOTIFY_DOWNLOAD_IN_PROGRESS);

            }
        }
        return result;
    }

    /**
     * Decides whether registerModDevice must send a registration. A stored firmware that is null
     * or differs from modInfo.firmwareVersion means yes, and the new version is stored at once.
     * Otherwise the server's OtaInfo is fetched, and registration is skipped only if its context
     * key, software version and region all match this session.
     */
    private boolean needsRegistration() {
        boolean result = true;
        String currFirmware = getStoredFirmware();
        if (currFirmware != null && currFirmware.equals(modInfo.firmwareVersion)) {
            result = false;
        }
        if (result) {
            setStoredFirmware(modInfo.firmwareVersion);
        } else {
            OtaInfo info = null;
            try {
                // Any exception from getOtaInfo is ignored and leaves info null, which counts as
                // needing registration.
                info = otaService.getOtaInfo(deviceId);
            } catch (Exception ex) {
            }

            // register again unless the server knows this model and firmware version
            result = true;
            if (info != null) {
                String currModel = info.getContextKey();
                String currFirmware2 = null;
                if (currModel != null) {
                    if (currModel.equals(getContextKey())) {
                        DeviceInfo deviceInfo = info.getDeviceInfo();
                        if (deviceInfo != null) {
                            currFirmware2 = deviceInfo.getSoftwareVersionVersion();
                            // The server's version is compared with the "major.minor" string from
                            // getFirmwareVersion, the form sent at registration, not with the raw
                            // stored string.
                            if (currFirmware2 != null && currFirmware2.equals(getFirmwareVersion())) {
                                result = false;
                            }
                        }
                    }
                }
            }
            // result can only be false here when info was non-null. A null or different server
            // region forces registration, for example "prc" on the server when getRegion now gives
            // "default".
            if (result == false) {
                // check for region
                String currentRegion = getRegion();
                String serverRegion = info.getExtraInfo().getRegion();
                if (serverRegion == null || (!serverRegion.equals(currentRegion))) {
                    result = true;
                }
            }
            if (debugLogging && result)
                Log.d("ModFirmwareUpdateMgr", "Version mismatch in server, register");
        }
        return result;
    }

}
