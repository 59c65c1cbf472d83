/*
 * Drives one registered device through an over-the-air update, from a newly found version through
 * permission, download descriptor, package download, user query and install to a recorded result.
 * Each public entry point first asks isStateTransitionAllowed, writes the new state to the
 * database held by ApplicationEnv, and then calls runStateMachine. runStateMachine acts on the
 * stored state and posts any pending status record to the server through sendUpgradeStatus. Server
 * replies can put a service-control word (continue, wait or cancel) into settings, which gates
 * transitions until a reply arrives or the static Timer fires. The downloader and that timer are
 * static fields, so all instances share them.
 */
package com.motorola.otalibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.motorola.cds.cdsservice.ResponseHandler;
import com.motorola.cds.cdsservice.UrlConstructor.StateUrlConstructor;
import com.motorola.cds.cdsservice.WebService;
import com.motorola.cds.cdsservice.requestdataobjects.StateRequest;
import com.motorola.cds.cdsservice.requestdataobjects.UrlRequest;
import com.motorola.cds.cdsservice.responsedataobjects.ContentResource;
import com.motorola.cds.cdsservice.responsedataobjects.Settings;
import com.motorola.cds.cdsservice.responsedataobjects.StateResponse;
import com.motorola.cds.cdsservice.webdataobjects.WebRequest;
import com.motorola.cds.cdsservice.webdataobjects.WebRequestPayload;
import com.motorola.cds.cdsservice.webdataobjects.WebRequestPayloadType;
import com.motorola.cds.cdsservice.webdataobjects.WebResponse;
import com.motorola.downloadservice.download.utils.IncrementalDownloadBackoffValueProvider;
import com.motorola.otalibrary.env.ApplicationEnv;
import com.motorola.otalibrary.env.OtaLibraryService;
import com.motorola.otalibrary.env.SchedulePolling;
import com.motorola.otalibrary.settings.OtaSettingsUtil;
import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.CheckResponse;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.ContentUpdateStatus;
import com.motorola.otalibrary.shared.DeviceInfo;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.shared.DownloadPreference;
import com.motorola.otalibrary.shared.OtaInfo;
import com.motorola.otalibrary.shared.State;
import com.motorola.otalibrary.shared.Status;
import com.motorola.otalibrary.shared.UpdateFailureInfo;
import com.motorola.otalibrary.shared.context.ContextPlugin;
import com.motorola.otalibrary.shared.context.ContextPlugins;
import com.motorola.otalibrary.shared.context.VersionCheckHandler;
import com.motorola.otalibrary.sources.UpgradeSource;
import com.motorola.otalibrary.sources.UpgradeSourceType;
import com.motorola.otalibrary.sources.UpgradeSources;
import com.motorola.otalibrary.sources.upgrade.OtaDownloadHandler;
import com.motorola.otalibrary.sources.upgrade.otaWebServiceRetryHandler;
import com.motorola.otalibrary.utils.BuildPropReader;
import com.motorola.otalibrary.utils.FileUtils;
import com.motorola.otalibrary.utils.Logger;
import com.motorola.otalibrary.utils.NetworkUtils;
import com.motorola.otalibrary.utils.OtaLibraryConstants;
import com.motorola.otalibrary.utils.OtaLibraryUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to the one device id given at construction, and every database lookup
 * goes through that id. The version, state, reporting tags and tracking id it works with are
 * therefore always those of its own device.
 */
public final class StateMachineHandler {

    /**
     * Source of the database and of the utilities that send responses to clients; every state read
     * and write goes through it.
     */
    private final ApplicationEnv _env;
    private final OtaSettingsUtil settings;
    private Context _ctx = null;
    /**
     * Created in the constructor with a back reference to this handler, and set to null by
     * releasePlugins during onDestroy.
     */
    private UpgradeSources _upgradePlugins = null;
    /**
     * Stays null while the device is not polling. checkForUpdateResult treats a null here as an
     * unregistered device and drops the result, and stopPoll sets it back to null.
     */
    private SchedulePolling mSchedulePolling = null;
    /**
     * Keeps only one status post in flight. It is set just before the web call and cleared by
     * handleStateResponse, by non-zero HTTP errors, by a null payload and by onRadioUp. While it
     * is true, sendUpgradeStatus returns at once.
     */
    private boolean _isSendingUpgradeStatus;
    /**
     * Written only by onRoaming and onNotRoaming.
     */
    private boolean _isRoaming;
    private String _deviceId;

    /**
     * Static, so at most one download handler exists across all instances. Every path that starts
     * a new download or fails a version closes it and sets it to null first.
     */
    private static OtaDownloadHandler _downloader;
    /**
     * Holds the service-control timeout timer. A non-null value means a defaultAction is
     * scheduled, and startTimer then schedules nothing more.
     */
    private static Timer _mTimer = null;

    // / C'tor
    public StateMachineHandler(String deviceId, Context context, ApplicationEnv environ, OtaSettingsUtil settings) {
        // The constructor only stores its collaborators and builds UpgradeSources. Plugins are not
        // loaded until onStart calls initializePlugins.
        _env = environ;
        this.settings = settings;
        _deviceId = deviceId;
        _ctx = context;
        // UpgradeSources receives this handler so that upgrade sources can call back into methods
        // such as handleNewVersion, onGetDescriptor and onContentDownloadResult.
        _upgradePlugins = new UpgradeSources(this, _env, settings);
    }

    /**
     * Service started
     */
    public synchronized void onStart() {
        // Plugins are loaded from every stored version before the WiFi discovery check runs. The
        // check may request a new descriptor for the destination version.
        Logger.debug("OtaLibrary", "StateMachineHandler.onStart");
        // Load & initialize all plugins
        initializePlugins();

        // A WiFi discovery trigger time kept in settings outlives the service. This either fires
        // it at once, if it passed while the service was down, or re-registers it for the time
        // still left.
        checkIfWifiDiscoveryTimerExpired();
    }

    /**
     * Service config changing
     */
    public synchronized void onDestroy() {
        // Teardown runs in this order: the static downloader is closed, the plugins are released
        // (which nulls _upgradePlugins), and polling is stopped. After that, checkForUpdateResult
        // sees a null scheduler and ignores late results.
        Logger.debug("OtaLibrary", "StateMachineHandler.onDestroy");
        // Destroy any running downloader
        if (_downloader != null) {
            _downloader.close();
            _downloader = null;
        }
        // Unload all plugins
        releasePlugins();
        //stopping the polling as react to config changes in case of unregister.
        stopPoll();
    }

    /**
     * The first call creates the scheduler. Later calls, for example a second registration of a
     * device that is already registered, keep it and only call configurePolling again.
     */
    public synchronized void startPoll() {
        if (mSchedulePolling == null) {
            mSchedulePolling = new SchedulePolling(_ctx, _env, _deviceId);
        } else {
            // we come here during register again on an already registered device.is we don't reset the pollingScheduler, there will be no polling
            mSchedulePolling.configurePolling();
        }
    }

    /**
     * Clearing the scheduler also serves as the unregistered marker checked by
     * checkForUpdateResult.
     */
    public synchronized void stopPoll() {
        if (mSchedulePolling != null) {
            mSchedulePolling.onDestroy();
            mSchedulePolling = null;
        }
    }

    /**
     * Both branches store the same fields. The device is updated if it already exists and added
     * otherwise. The result of the database call is returned as is.
     */
    public synchronized boolean onRegisterDevice(String deviceId, OtaInfo _otaInfo) {
        boolean ok = true;

        // Add this device if its not already known
        if (_env.getDatabase().doesDeviceExist(deviceId)) {
            // The validated polling interval is multiplied by 1000L, a long, so the product cannot
            // overflow an int. For example, a validated 3600 is stored as 3600000.
            ok = _env.getDatabase().updateDevice(deviceId, _otaInfo.getContext(), _otaInfo.getContextKey(), _otaInfo.getDeviceInfo(),
                    _otaInfo.getExtraInfo(), _otaInfo.getIdType(), SchedulePolling.validPollingInterval(_otaInfo.getPollingInterval()) * 1000L);
        } else {
            ok = _env.getDatabase().addDevice(deviceId, _otaInfo.getContext(), _otaInfo.getContextKey(), _otaInfo.getDeviceInfo(),
                    _otaInfo.getExtraInfo(), _otaInfo.getIdType(), SchedulePolling.validPollingInterval(_otaInfo.getPollingInterval()) * 1000L);
        }
        return ok;
    }

    /**
     * Only removes the database row. Polling and plugins are stopped separately through onDestroy
     * or stopPoll.
     */
    public synchronized boolean onUnRegisterDevice(String deviceId) {
        Logger.debug("OtaLibrary", "StateMachineHandler.onUnRegisterDevice");

        return _env.getDatabase().removeDevice(deviceId);
    }

    /**
     * Not synchronized itself, but every caller shown holds the lock. With service control on and
     * the device not in Result, "wait" rejects every transition but the one to Result and "cancel"
     * also stops the timer and cancels the OTA. A check can therefore change state. Target states
     * not listed in the switch, and a missing device, always give false.
     */
    public boolean isStateTransitionAllowed(State nextState) {
        boolean valid = false;
        String version = null;

        // Fetch this request's device from db
        ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
        if (dev == null) {
            Logger.error("OtaLibrary", "StateMachineHandler.isStateTransitionAllowed - device=" + _deviceId + " does not exist.");
        } else {
            version = dev.getVersion();
            State currentState = dev.getState();

            // The service-control gate runs before the per-state switch, so an active wait or
            // cancel overrides every rule below except those about Result.
            if (isServiceControlEnabled()) {
                Logger.debug("OtaLibrary", "StateMachineHandler.isStateTransitionAllowed: server told to :"
                        + settings.getServiceControlResponse());
                // A device already in Result and the client's final result are exempt, so a
                // result can still be processed while the server says wait or cancel.
                if (currentState != State.Result && nextState != State.Result) {
                    if ("wait".equalsIgnoreCase(settings.getServiceControlResponse())) {
                        // valid is still false here. A wait only rejects the transition and leaves
                        // state, timer and downloader untouched.
                        return valid;
                    } else if ("cancel".equalsIgnoreCase(settings.getServiceControlResponse())) {
                        // The timer is stopped before cancelOTA so the pending defaultAction
                        // cannot also cancel. cancelOTA fails the current version silently and
                        // sends a cancel response to the client.
                        stopTimer();
                        cancelOTA(UpdateFailureInfo.FailureCode.UPDATE_CANCELLED_BY_SERVER, "OTA cancelled by server");
                        return valid;
                    }
                }
            }

            // From here on, the check compares the device's stored state with the requested
            // target. Any target not covered by a case below, such as RequestPermission or Idle,
            // leaves valid false.
            Logger.debug("OtaLibrary", "StateMachineHandler.isStateTransitionAllowed - current state=" + currentState + " target state=" + nextState);

            // Check if sourcestate -> requestedState is allowed state transition
            switch (nextState) {
                // A new notification is accepted only when nothing is in flight, meaning the
                // device has never started (Idle) or has finished (Result).
                case Notified: {
                    if (currentState == State.Result ||
                            currentState == State.Idle) {
                        valid = true;
                    }
                    break;
                }

                // Needs a stored descriptor for the device's current version. It is refused once
                // the device is Upgrading or in Result, so both the first request and repeats from
                // the earlier states pass.
                case GettingDescriptor: {
                    ApplicationEnv.Database.Descriptor desc = _env.getDatabase().getDescription(version);
                    if (desc != null) {
                        if (currentState != State.Upgrading &&
                                currentState != State.Result) {
                            valid = true;
                        }
                    }
                    break;
                }

                // Only allowed straight from GettingDescriptor. The descriptor's own state must
                // not already be GettingPackage, because the device state and the version state
                // are stored separately and can differ.
                case GettingPackage: {
                    ApplicationEnv.Database.Descriptor desc = _env.getDatabase().getDescription(version);
                    if (desc != null) {
                        // The version's state comes from the descriptor row, not from the device
                        // row read above.
                        State descriptorState = desc.getState();
                        if (currentState == State.GettingDescriptor &&
                                descriptorState != State.GettingPackage) {
                            valid = true;
                        }
                    }
                    break;
                }

                // The package counts as downloaded only when the device was GettingPackage, so a
                // download result that arrives in any other state is rejected.
                case Querying: {
                    if (currentState == State.GettingPackage) {
                        valid = true;
                    }
                    break;
                }

                // Install needs the user query step (Querying) and a descriptor that still exists
                // for the current version.
                case Upgrading: {
                    if (dev.getState() == State.Querying &&
                            _env.getDatabase().getDescription(version) != null) {
                        valid = true;
                    }
                    break;
                }

                // A client-reported result is accepted only after Upgrading. Failure paths reach
                // Result by writing the state directly, without this check.
                case Result: {
                    if (dev.getState() == State.Upgrading) {
                        valid = true;
                    }
                    break;
                }
            }

            // Every rejection is logged with both states, including service-control rejections,
            // which return earlier without reaching this log.
            if (!valid) {
                Logger.error("OtaLibrary", "StateMachineHandler.isStateTransitionAllowed - state=" + currentState + " to state=" + nextState + " is not allowed.");
            }
        }

        return valid;
    }

    /**
     * Moves the current device's version to the Upgrading state and runs the state machine.
     */
    public synchronized void onStartInstall() {
        // After the Upgrading check passes, the device and its descriptor are read again before
        // the write. The info stored with the state comes from addExtraPhoneInfo(null, true).
        // runStateMachine then enforces the attempt limit and checks that the package file is
        // present.
        String version = null;

        // Check if preconditions are met for this state transition
        if (!isStateTransitionAllowed(State.Upgrading)) {
            Logger.error("OtaLibrary", "StateMachineHandler.onStartInstall - Download content is not allowed.");
        } else {
            // Fetch this request's device from db
            ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
            if (dev == null) {
                Logger.error("OtaLibrary", "StateMachineHandler.onStartInstall - device=" + _deviceId + " does not exist.");
            } else {
                version = dev.getVersion();
                if (_env.getDatabase().getDescription(version) == null) {
                    Logger.error("OtaLibrary", "StateMachineHandler.onStartInstall - Version=" + version + " does not exist.");
                } else {
                    String extraTime = _env.getUtilities().addExtraPhoneInfo(null, true);
                    // Change this device's version state to upgrading.
                    _env.getDatabase().setState(version,
                            State.Upgrading, extraTime, dev.getReportingTags(), dev.getTrackingId(), _deviceId);
                    // execute this current state and change to the new state if needed
                    runStateMachine();
                }
            }
        }
    }

    /**
     * Records a final install result. It is gated by the Upgrading to Result rule, so it is
     * ignored unless the device was installing.
     */
    public synchronized void onUpdateResult(ContentUpdateStatus dr) {
        String version = null;

        // Check if preconditions are met for this state transition
        if (!isStateTransitionAllowed(State.Result)) {
            Logger.error("OtaLibrary", "StateMachineHandler.onUpdateResult - Result update not allowed.");
        } else {
            // Fetch this request's device from db
            ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
            if (dev == null) {
                Logger.error("OtaLibrary", "StateMachineHandler.onUpdateResult - device=" + _deviceId + " does not exist.");
            } else {
                version = dev.getVersion();
                if (_env.getDatabase().getDescription(version) == null) {
                    Logger.error("OtaLibrary", "StateMachineHandler.onUpdateResult - Version=" + version + " does not exist.");
                } else {
                    // Set status
                    if (dr.getStatus() == Status.SUCCESS) {
                        // On success, the status info reported by the client is stored as is, with
                        // the success flag set to true.
                        Logger.info("OtaLibrary", "update success"); //  the  update success
                        _env.getDatabase().setState(version,
                                State.Result, true, dr.getStatusInfo(), dev.getReportingTags(), dev.getTrackingId(), _deviceId);
                    } else {
                        // On failure, status info and logs are joined with a colon. Status info
                        // "E12" and logs "boot loop" become "E12:boot loop".
                        String addOnInfoLog = dr.getStatusInfo() + ":" + dr.getLogs();
                        _env.getDatabase().setState(version,
                                State.Result, false, addOnInfoLog, dev.getReportingTags(), dev.getTrackingId(), _deviceId);
                    }
                    // The version is cleaned up before the state machine runs, so its files and
                    // entry are removed unless another device that is not in Result still uses it.
                    cleanupVersion(version);

                    // Move to requested state
                    runStateMachine();
                }
            }
        }
    }

    /**
     * Unlike checkForUpdate, this does not ask isStateTransitionAllowed first. It goes straight to
     * the upgrade source with reason POLLING whatever the device's state.
     */
    public synchronized void onPollingExpiryNotification() {
        Logger.debug("OtaLibrary", "StateMachineHandler.onPollingExpiryNotification");
        //Check for update on upgrade source
        UpgradeSource source = _upgradePlugins.getUpgradeSource(UpgradeSourceType.upgrade);
        source.checkForUpdate(_deviceId, CheckReason.POLLING);
    }

    /**
     * Reached from onGetDescriptorResult once a descriptor has been stored. The GettingPackage
     * rule requires that the device is currently GettingDescriptor.
     */
    public synchronized void downloadContent(String version) {
        // Check if preconditions are met for this state transition
        if (!isStateTransitionAllowed(State.GettingPackage)) {
            Logger.error("OtaLibrary", "StateMachineHandler.downloadContent - Download content is not allowed.");
        } else {
            // Fetch this request's device from db
            ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
            if (dev == null) {
                Logger.error("OtaLibrary",
                        "StateMachineHandler.downloadContent - device=" + _deviceId + " does not exist.");
            } else {

                // Fetch this version from db (if it exists)
                ApplicationEnv.Database.Descriptor desc = _env.getDatabase().getDescription(
                        version);
                // The descriptor is looked up by the version passed in, which may differ from the
                // device's stored version. The state write below is keyed by that same version.
                if (desc == null) {
                    Logger.error(
                            "OtaLibrary",
                            "StateMachineHandler.downloadContent - Version=" + version
                                    + " does not exist.");
                } else {
                    // Change this device's version state to downloading.
                    _env.getDatabase().setState(version,
                            State.GettingPackage, getAddonNetworkInfo(desc, null), dev.getReportingTags(), dev.getTrackingId(), _deviceId);
                    // execute this current state and change to the new state if needed
                    runStateMachine();
                }
            }
        }
    }

    /**
     * The download handler is closed first and on every path, even when the Querying transition is
     * refused. A finished or failed download therefore never keeps its handler.
     */
    public synchronized void onContentDownloadResult(String version, String source, String path) {
        Logger.info("OtaLibrary", "StateMachineHandler.onContentDownloadResult");

        // Closing here lets the next GettingPackage run in getUpgrade build a new handler instead
        // of finding a busy or stale one.
        if (_downloader != null) {
            _downloader.close();
            _downloader = null;
        }
        // Check if preconditions are met for this state transition
        if (!isStateTransitionAllowed(State.Querying)) {
            Logger.error("OtaLibrary", "StateMachineHandler.onContentDownloadResult - Query is not allowed.");
        } else {
            // Fetch this request's device from db
            ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
            if (dev == null) {
                Logger.error("OtaLibrary",
                        "StateMachineHandler.onContentDownloadResult - device=" + _deviceId + " does not exist.");
            } else {
                // The package path is passed into the extra phone info, so the Querying status
                // record carries the location of the downloaded file.
                String addonNetworkInfo = _env.getUtilities().addExtraPhoneInfo(path, true);
                // Change this device's version state to querying.
                _env.getDatabase().setState(version,
                        State.Querying, addonNetworkInfo, dev.getReportingTags(), dev.getTrackingId(), _deviceId);

                // In Querying, runStateMachine checks that the file exists on disk and tells the
                // client the download succeeded with its size and path.
                runStateMachine();
            }
        }
    }

    /**
     * Moves the device into GettingDescriptor, either as a reportable state change or as a quiet
     * state update, and then always runs the state machine. onStartContentDownload calls it with
     * change true and status "RS_TEMP_OK".
     */
    public synchronized void onGetDescriptor(String version, boolean change, String status) {

        // Check if state is allowed
        if (!isStateTransitionAllowed(State.GettingDescriptor)) {
            Logger.error("OtaLibrary", "StateMachineHandler.onGetDescriptor - state not allowed");
        } else {
            // Check if device exists
            ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
            if (dev == null) {
                Logger.error("OtaLibrary", "StateMachineHandler.onGetDescriptor - device does not exist");
            } else {
                // Check if version exists
                ApplicationEnv.Database.Descriptor desc = _env.getDatabase().getDescription(version);
                if (desc == null) {
                    Logger.error("OtaLibrary", "StateMachineHandler.onGetDescriptor - version " + version + " does not exist.");
                } else {
                    // Only the upgrade repository is handled here. Any other repository fails the
                    // version through failDownload, which marks it Result, notifies the client and
                    // cleans up. The state machine still runs afterwards.
                    if (!desc.getRepository().equals(UpgradeSourceType.upgrade.toString())) {
                        Logger.error("OtaLibrary", "StateMachineHandler.onGetDescriptor - invalid upgradeSourceType " + desc.getRepository());
                        failDownload(version, DownloadInfo.DownloadErrorCode.ERROR_UNKNOWN, OtaLibraryConstants.DownloadStatus.STATUS_FAIL, "StateMachineHandler.onGetDescriptor - invalid upgradeSourceType " + desc.getRepository());

                    } else {
                        // With change true, setState writes a record that carries reporting tags
                        // and tracking id, plus network info from getAddonNetworkInfo.
                        if (change) {
                            // Set state
                            _env.getDatabase().setState(version, State.GettingDescriptor,
                                    getAddonNetworkInfo(desc, status), dev.getReportingTags(), dev.getTrackingId(), _deviceId);
                        } else {
                            // With change false, the version state and device state are written
                            // one after the other with only the status text. The version comes
                            // from the device row, not from the parameter.
                            _env.getDatabase().setVersionState(dev.getVersion(),
                                    State.GettingDescriptor, status);
                            _env.getDatabase().setDeviceState(_deviceId,
                                    State.GettingDescriptor, status);
                        }
                    }
                    // Run state machine
                    runStateMachine();
                }
            }
        }
    }

    public synchronized void onGetDescriptorResult(String version, DownloadInfo.DownloadErrorCode dLCode, OtaLibraryConstants.DownloadStatus dlStat, String addOnInfo, String dlDescriptor) {

        // Three outcomes. A download error code fails the version. A non-empty descriptor is
        // stored and the download starts. An empty descriptor cancels the OTA with INTERNAL_ERROR.
        if (dLCode != DownloadInfo.DownloadErrorCode.ERROR_NONE) {
            Logger.error("OtaLibrary", "StateMachineHandler.onGetDescriptorResult - download failed");
            failDownload(version, dLCode, dlStat, addOnInfo);
        } else if (!dlDescriptor.isEmpty()) {
            // store the descriptor location in settings
            settings.setDownloadDescriptor(dlDescriptor);
            // The descriptor is saved to settings before downloadContent runs, because the
            // download steps that follow are started from runStateMachine and do not take it as a
            // parameter.
            downloadContent(version);
        } else {
            Logger.error("OtaLibrary", "StateMachineHandler.onGetDescriptorResult - descriptor is null");
            cancelOTA(UpdateFailureInfo.FailureCode.INTERNAL_ERROR, "missing download descriptor in the descriptor response");
        }
    }

    public synchronized void onRadioUp() {
        Logger.debug("OtaLibrary", "StateMachineHandler.onRadioUp");
        // A post can be left marked as sending when the radio drops, for example after an HTTP
        // status of 0. Clearing the flag here lets the sendUpgradeStatus at the start of
        // runStateMachine post the pending record again.
        if (_isSendingUpgradeStatus) {
            _isSendingUpgradeStatus = false;
        }
        runStateMachine();
    }

    /**
     * Only tells an active downloader that the radio went down. No state is changed and no status
     * is sent.
     */
    public synchronized void onRadioDown() {
        Logger.debug("OtaLibrary", "StateMachineHandler.onRadioDown");
        if (_downloader != null) {
            _downloader.radioGotDown();
        }
    }

    public synchronized void onRoaming() {
        _isRoaming = true;
    }

    public synchronized void onNotRoaming() {
        _isRoaming = false;
        //this is being called from inside broadcast from timerexpiry triggers the statemachine run or from RadioUp
        //in both cases we need to run the statemachine,so call it here
        runStateMachine();
    }

    /**
     * Dropping the handler means the next GettingPackage run in getUpgrade creates a new one,
     * which reads the newly saved preference.
     */
    private void onDownloadPreferenceChanged() {
        Logger.debug("OtaLibrary", "StateMachineHandler.onDownloadPreferenceChanged");
        if (_downloader != null) {
            _downloader.close();
            _downloader = null;
        }
    }

    /**
     * Either asks the upgrade source for new content or explains why it cannot. Because the check
     * is isStateTransitionAllowed(Notified), only a device in Idle or Result starts a new check.
     */
    public synchronized void checkForUpdate(CheckReason checkReason) {
        CheckResponse.ContentStatus contentStatus;
        ContentInfo contentInfo = null;

        // check if we can accept a new package right now
        if (isStateTransitionAllowed(State.Notified)) {
            // The source reports back asynchronously through checkForUpdateResult or
            // handleNewVersion; nothing is returned here.
            UpgradeSource source = _upgradePlugins.getUpgradeSource(UpgradeSourceType.upgrade);
            source.checkForUpdate(_deviceId, checkReason);
        } else {
            // find out why and send to service
            ApplicationEnv.Database.Device device = _env.getDatabase().getDevice(_deviceId);

            // The device is busy with a version, so the client gets a success code with an
            // in-progress status and that version's content info. The content info is left null if
            // the descriptor is missing.
            if (device != null) {
                State state = device.getState();
                // The default busy answer is CONTENT_UPDATE_IN_PROGRESS. Only GettingPackage is
                // reported more specifically, as CONTENT_DOWNLOAD_IN_PROGRESS.
                contentStatus = CheckResponse.ContentStatus.CONTENT_UPDATE_IN_PROGRESS;
                if (state == State.GettingPackage) {
                    contentStatus = CheckResponse.ContentStatus.CONTENT_DOWNLOAD_IN_PROGRESS;
                    Logger.debug("OtaLibrary", "StateMachineHandler.checkForUpdate - device in State.GettingPackage");
                }
                String versionNumber = device.getVersion();
                ApplicationEnv.Database.Descriptor desc = _env.getDatabase().getDescription(versionNumber);
                if (desc != null) {
                    contentInfo = desc.getContentInfo();
                } else {
                    Logger.debug("OtaLibrary", "StateMachineHandler.checkForUpdate - version " + versionNumber + " for device " + _deviceId + " does not exist.");
                }
                _env.getUtilities().sendCheckResponse(_deviceId, checkReason, contentStatus, CheckResponse.CheckErrorCode.ERROR_NONE, contentInfo);
            } else {
                // An unknown device gets CONTENT_CHECK_FAILED with ERROR_DEVICE_NOT_FOUND and no
                // content info.
                Logger.debug("OtaLibrary", "StateMachineHandler.checkForUpdate - device " + _deviceId + " does not exist.");
                _env.getUtilities().sendCheckResponse(_deviceId, checkReason, CheckResponse.ContentStatus.CONTENT_CHECK_FAILED, CheckResponse.CheckErrorCode.ERROR_DEVICE_NOT_FOUND, null);
            }
        }
    }

    /**
     * Handles the server's reply to a content check. Each branch ends in either a check response
     * to the client or a stored new version followed by runStateMachine. Order matters in the
     * success path: settings and poll interval are saved before the proceed flag is looked at, so
     * they apply even when no content follows.
     */
    public synchronized void checkForUpdateResult(CheckResponse.ContentStatus contentStatus, CheckResponse.CheckErrorCode checkErrorCode, CheckReason checkReason, JSONObject respPayload) {
        ContentInfo contentInfo = null;
        // A null scheduler means stopPoll ran, for example during unregistration, so a reply that
        // arrives late is dropped without a response.
        if (mSchedulePolling == null) {
            Logger.debug("OtaLibrary", "device has got unregistered return");
            return;
        }

        // All content from this path is filed under the upgrade repository, and the reason text
        // returned by value() becomes the add-on info stored with the version.
        UpgradeSourceType source = UpgradeSourceType.upgrade;
        String repository = source.toString();
        String addonInfo = checkReason.value();
        Logger.debug("OtaLibrary", "StateMachineHandler.checkForUpdateResult: addOninfo : " + addonInfo);
        //send a response to the listener
        if (contentStatus != CheckResponse.ContentStatus.CONTENT_AVAILABLE) {
            //if polling then need to update the polling
            if (checkReason == CheckReason.POLLING) {
                // we have to go through this only if the contentresponse not available
                mSchedulePolling.setPollValue(settings.getBackupPollingInterval());
            }
            // if contentstatus is "in progress" then send back the version being downloaded/being notified
            if (contentStatus == CheckResponse.ContentStatus.CONTENT_UPDATE_IN_PROGRESS) {
                // extract the version number that's in progress
                String versionNumber = _env.getDatabase().getDevice(_deviceId).getVersion();
                contentInfo = _env.getDatabase().getDescription(versionNumber).getContentInfo();
            }
            // Non-available statuses are forwarded with the error code the caller gave. For
            // polling checks, the backup polling interval from settings replaces the current poll
            // value.
            _env.getUtilities().sendCheckResponse(_deviceId, checkReason, contentStatus, checkErrorCode, contentInfo);
        }
        // contentStatus is available, parse the content
        // parse out the contentResponse and store it
        else if (respPayload == null) {
            //if polling then need to update the polling
            if (checkReason == CheckReason.POLLING) {
                // we have to go through this only if the contentresponse not available
                mSchedulePolling.setPollValue(settings.getBackupPollingInterval());
            }
            // A status of available without a payload is turned into CONTENT_CHECK_FAILED with
            // ERROR_SERVER.
            contentStatus = CheckResponse.ContentStatus.CONTENT_CHECK_FAILED;
            checkErrorCode = CheckResponse.CheckErrorCode.ERROR_SERVER;
            _env.getUtilities().sendCheckResponse(_deviceId, checkReason, contentStatus, checkErrorCode, contentInfo);
        } else {
            JSONObject c_resp = null;
            // if it's a success response from AuthWS we'll get "contentResponse" and "authResponse", else leave it as it is
            if (respPayload.toString().contains("contentResponse")) {
                // The match is done on the whole serialized text, so the key "contentResponse"
                // appearing anywhere selects the wrapped form, and its value is parsed as the real
                // content reply.
                Logger.debug("OtaLibrary", "success response from previous auth, parse it");
                try {
                    c_resp = new JSONObject(respPayload.get("contentResponse").toString());

                } catch (JSONException e) {
                    Logger.error("OtaLibrary", "StateMachineHandler.checkForUpdateResult: error parsing response payload:" + e);
                }
            } else {
                try {
                    c_resp = new JSONObject(respPayload.toString());
                } catch (JSONException e) {
                    Logger.error("OtaLibrary", "StateMachineHandler.checkForUpdateResult: error parsing response payload:" + e);
                }
            }

            // Either parse path leaves c_resp null when the JSON can't be read, and that case is
            // reported as a server error.
            if (c_resp == null) {
                contentStatus = CheckResponse.ContentStatus.CONTENT_CHECK_FAILED;
                checkErrorCode = CheckResponse.CheckErrorCode.ERROR_SERVER;
                _env.getUtilities().sendCheckResponse(_deviceId, checkReason, contentStatus, checkErrorCode, contentInfo);
            } else {
                // The cds CheckResponse type is written out in full because the name CheckResponse
                // here already refers to the shared client-side type.
                com.motorola.cds.cdsservice.responsedataobjects.CheckResponse c_response = com.motorola.cds.cdsservice.responsedataobjects.CheckResponse.fromJsonString(c_resp.toString(), com.motorola.cds.cdsservice.responsedataobjects.CheckResponse.class);
                //always store the appsettings first
                saveSettingsFromServer(c_response.getSettings());
                //due a polling update
                mSchedulePolling.setPollValueFromServer(c_response.getPollAfterSeconds());

                // With proceed false the server is saying there is nothing to install. The client
                // gets CONTENT_NOT_FOUND with ERROR_NONE, even though settings and polling were
                // already updated.
                boolean isProceedTrue = c_response.isProceed();
                if (!isProceedTrue)   //if proceed is false then don't proceed
                {
                    contentStatus = CheckResponse.ContentStatus.CONTENT_NOT_FOUND;
                    checkErrorCode = CheckResponse.CheckErrorCode.ERROR_NONE;
                    _env.getUtilities().sendCheckResponse(_deviceId, checkReason, contentStatus, checkErrorCode, contentInfo);
                } else {
                    // get the device info for cdscontext from the database
                    ApplicationEnv.Database.Device device = _env.getDatabase().getDevice(_deviceId);
                    // Tracking id, reporting tags and content timestamp from the reply are stored
                    // with the new version. handleStateResponse later compares that timestamp to
                    // spot changed content.
                    String newTrackingID = c_response.getTrackingId();
                    String newReportingTags = c_response.getReportingTags();
                    long contentTimeStamp = c_response.getContentTimestamp();

                    // The device's stored context picks the plugin, which supplies both the
                    // concrete ContentInfo class to parse into and the version checker.
                    ContextPlugin plugin = ContextPlugins.get(device.getCdsContext());
                    try {
                        contentInfo = ContentInfo.fromJsonString(c_resp.get("content").toString(), plugin.getContentInfoClass());
                    } catch (JSONException e) {
                        Logger.error("OtaLibrary", "StateMachineHandler.checkForUpdateResult: error parsing content response payload:" + e);
                    }

                    // A missing or unreadable "content" member is reported as CONTENT_NOT_FOUND
                    // with ERROR_INTERNAL.
                    if (contentInfo == null) {
                        Logger.error("OtaLibrary", "StateMachineHandler.checkForUpdateResult: failed parsing contentInfo from resp:" + respPayload.toString());
                        contentStatus = CheckResponse.ContentStatus.CONTENT_NOT_FOUND;
                        checkErrorCode = CheckResponse.CheckErrorCode.ERROR_INTERNAL;
                        _env.getUtilities().sendCheckResponse(_deviceId, checkReason, contentStatus, checkErrorCode, contentInfo);
                    } else {
                        // parse the additional resources and prepare to insert in db
                        ContentResource[] c_Resources = c_response.getContentResources();
                        // Stays null when the reply has no extra resources. Otherwise the array is
                        // serialized back to JSON with Gson so it can be stored with the version.
                        String contentResourceJsonString = null;
                        if (c_Resources != null) {
                            Gson mGson = new Gson();
                            contentResourceJsonString = mGson.toJson(c_Resources);
                        }
                        String newVersion = contentInfo.getVersion();

                        boolean pkgAcceptable = false;
                        DeviceInfo currentDeviceInfo = device.getDeviceInfo();
                        // The plugin compares the device's current software version and state with
                        // the offered content. The result decides whether to accept, to accept and
                        // replace the version in progress, or to reject.
                        VersionCheckHandler versionCheckHandler = plugin.getVersionCheckHandler();
                        VersionCheckHandler.VersionCheckResult versionCheckRes = versionCheckHandler.checkNewVersion(currentDeviceInfo.getSoftwareVersionVersion(), contentInfo, null, device.getState());

                        switch (versionCheckRes) {
                            case VERSION_ACCEPTABLE: {
                                pkgAcceptable = true;
                                break;
                            }

                            // The old version is failed without telling the client, with a reason
                            // that names both versions. The new version is then inserted, so the
                            // device moves on to the newer content.
                            case VERSION_ACCEPTABLE_CANCEL_EXISTING: {
                                pkgAcceptable = true;

                                // Silently fail the old version to make way for the new one
                                String reason = "cleaning up old version " + device.getVersion()
                                        + " to give way for incoming higher version "
                                        + contentInfo.getVersion();
                                failDownloadInternalSilent(device.getVersion(), reason);
                                break;
                            }

                            // Each rejection is recorded as a failed notification with the check
                            // result's description, and the status is posted. pkgAcceptable stays
                            // false, so the client then gets CONTENT_NOT_FOUND.
                            case FAILED_PROCESSING:
                            case ALREADY_NOTIFIED:
                            case FINGERPRINT_MISMATCH:
                            case SOURCE_VERSION_MISMATCH:
                            case INVALID_PACKAGE_SIZE:
                                // Report the rejected notification
                                failNotify(contentInfo.getVersion(), contentInfo, repository, null,
                                        versionCheckRes.getDescription(), addonInfo,
                                        newReportingTags, newTrackingID, _deviceId);
                                break;
                        }

                        // A stored version drives everything from here through runStateMachine. If
                        // the insert fails, the failure is only logged and no check response is
                        // sent.
                        if (pkgAcceptable) {
                            // The package location is null here; the comment on this line says the
                            // upgrade source fills it in after download.
                            if (!_env.getDatabase().insert(newVersion, repository, contentInfo, null, addonInfo, //null because upgrade source will fill in the package location after download
                                    newReportingTags, newTrackingID, _deviceId, contentTimeStamp, device.getCdsContext(), contentResourceJsonString)) {
                                Logger.error("OtaLibrary", "StateMachineHandler.checkForUpdateResult failed storing contentInfo for " + newVersion + "in db");
                            } else {
                                // runstatemachine sends the status to WS
                                runStateMachine();
                            }
                        } else {
                            // Reached for every rejected version check, after failNotify has
                            // already posted its status.
                            contentStatus = CheckResponse.ContentStatus.CONTENT_NOT_FOUND;
                            checkErrorCode = CheckResponse.CheckErrorCode.ERROR_NONE;
                            _env.getUtilities().sendCheckResponse(_deviceId, checkReason, contentStatus, checkErrorCode, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * New values are applied only when the server's settings version differs from the stored one.
     * Each key is written as a string through setConfig. A JSONException partway through stops the
     * loop, and keys already written stay saved. The new settings version is stored once all keys
     * are written.
     */
    private void saveSettingsFromServer(Settings appSettings) {
        if (appSettings != null) {

            try {
                String newSettingsVersion = appSettings.getSettingsVersion();
                // TextUtils.equals treats two nulls as equal, so a reply with no settings version
                // and no stored version is skipped. Any other difference, including null against a
                // value, applies the settings.
                if (!TextUtils.equals(settings.getSettingsVersion(), newSettingsVersion)) {
                    Logger.info("OtaLibrary", "StateMachineHandler.saveSettingsFromServer - Change in settingsVersion, update the new appSettings");
                    JSONObject appSettingsJson = appSettings.getAppSettings();

                    if (appSettingsJson != null) {
                        JSONArray settingsKeys = appSettingsJson.names();
                        // names() and length() count the same members. For an empty object,
                        // length() is 0, so the loop does not run and names() is never
                        // dereferenced.
                        int noOfElement = appSettingsJson.length();

                        // Values are read with getString, so numbers and booleans are saved in
                        // their string form through setConfig.
                        for (int i = 0; i < noOfElement; i++) {
                            String key = settingsKeys.getString(i);
                            String value = appSettingsJson.getString(key);
                            Logger.debug("OtaLibrary", "StateMachineHandler.saveSettingsFromServer - saving :" + key + " value :" + value);
                            settings.setConfig(key, value);
                        }
                    }
                    // Written only after every key has been saved. If a JSONException cuts the
                    // loop short, the old version stays stored and a later reply with the same
                    // settings version tries again.
                    settings.setSettingsVersion(newSettingsVersion);
                }
            } catch (JSONException e) {
                Logger.error("OtaLibrary", "StateMachineHandler.saveSettingsFromServer - Failed reading settings :" + e);
            }
        }
    }

    /**
     * Accepts a new version found by an upgrade source and stores it. It returns true only when
     * the version was both acceptable and inserted into the database. The caller receives the
     * reason for a rejection only through the status posted by failNotify.
     */
    public synchronized boolean handleNewVersion(ContentInfo contentInfo, String downloadLocation, UpgradeSourceType repositoryId, CheckReason checkReason, long contentTimeStamp, String reportingTags, String trackingId, String contentResourceJsonString) {
        String whoInitiated = whoInitiated(checkReason);
        boolean pkgAcceptable = false;
        // A size of zero or less is rejected before the device is read, as a failed notification
        // with "Package size improper".
        if (contentInfo.getSize() <= 0) {
            Logger.error("OtaLibrary", "StateMachineHandler.handleNewVersion failed: size of package not proper");
            failNotify(contentInfo.getVersion(), contentInfo, repositoryId.toString(),
                    downloadLocation, "Package size improper", whoInitiated, reportingTags, trackingId, _deviceId);
            return pkgAcceptable;
        }
        // Get device version from device data store
        ApplicationEnv.Database.Device device = _env.getDatabase().getDevice(_deviceId);
        if (device == null) {
            Logger.error("OtaLibrary", "StateMachineHandler.handleNewVersion failed: device " + _deviceId + " could not be found in database");
        } else {
            // Acceptance rules: a device in Idle or Result takes any version. A busy device takes
            // only a version different from the one it is working on. Offering the same version
            // again while busy is reported as a failed notification.
            String upgradeVersion = device.getVersion();
            ApplicationEnv.Database.Descriptor descriptor = _env.getDatabase().getDescription(contentInfo.getVersion());
            // With the device in Idle or Result, no version comparison is made, so the version
            // just finished can be offered and accepted again.
            if (device.getState() == State.Idle || device.getState() == State.Result) {
                pkgAcceptable = true;
            } else {
                // A null current version counts as different, so a busy device with no version
                // recorded still accepts the offer.
                if (upgradeVersion == null || !upgradeVersion.equals(contentInfo.getVersion())) {
                    pkgAcceptable = true;
                } else {
                    Logger.error("OtaLibrary", "StateMachineHandler.handleNewVersion: device " + _deviceId + "already working on version " + upgradeVersion + " with status " + device.getStatus());
                    // Report to floor
                    failNotify(contentInfo.getVersion(), contentInfo, repositoryId.toString(),
                            downloadLocation, ("already working on version " + descriptor.getVersion() + " with status " + descriptor.getStatus()), whoInitiated, reportingTags, trackingId, _deviceId);
                }
            }

            // The label from whoInitiated is stored as the add-on info for the new version, in
            // place of the raw check reason.
            if (pkgAcceptable) {
                if (!_env.getDatabase().insert(contentInfo.getVersion(), repositoryId.toString(), contentInfo, downloadLocation, whoInitiated,
                        reportingTags, trackingId, _deviceId, contentTimeStamp, device.getCdsContext(), contentResourceJsonString)) {
                    Logger.error("OtaLibrary", "StateMachineHandler.handleNewVersion failed: could not store contentInfofor " + contentInfo.getVersion() + "in db");
                    pkgAcceptable = false;
                } else {
                    // Saving the destination version lets the WiFi discovery checks find this
                    // version again after a restart.
                    settings.setDestinationVersion(contentInfo.getVersion());
                }
            }
        }
        return pkgAcceptable;
    }

    /**
     * Maps a check reason to a readable label. NOTIFICATION gives "server initiated upgrade", and
     * any reason without a case, including null-free unknown values, gives "other".
     */
    private String whoInitiated(CheckReason checkReason) {
        String whoInitiated = "other";
        switch (checkReason) {
            case NOTIFICATION:
                whoInitiated = "server initiated upgrade";
                break;
            case POLLING:
                whoInitiated = "polling initiated upgrade";
                break;
            case USER:
                whoInitiated = "user initiated upgrade";
                break;
            case SETUP:
                whoInitiated = "client initiated upgrade";
                break;
            default:
                break;
        }
        return whoInitiated;
    }

    public void onWiFiDiscoverTimerExpiry() {
        // Acts only while the destination version is a wifi-only upgrade package waiting in
        // GettingPackage with no busy downloader. Otherwise the stored trigger time is left as it
        // is.
        if (wifiDiscoverySanityCheck(settings.getDestinationVersion())) {
            _env.getUtilities().unRegisterWithWiFiDiscoveryManager();
            settings.removeWiFiDiscoverTime();
            // If timer expired get the Descriptor url from the stored data and ask for metadata
            // on the returned describtor, if change detected, use the data otherwise quit
            _env.getUtilities().sendGetDescriptor(settings.getDestinationVersion(),
                    _deviceId, "WiFi discover time expired, go and getch new metadata (is there a change?)");
        }
    }

    /*
     * Do sanity check
     * To find out if there is already a timer stored
     * check if it has gone off while the device was powered off
     * if so get the Descriptor url from the stored data and ask for metadata
     * on the returned describtor, if change detected, use the data otherwise quit
     * if not, register back the timer with the remaining time
     */
    private void checkIfWifiDiscoveryTimerExpired() {
        if (wifiDiscoverySanityCheck(settings.getDestinationVersion())) {
            // Three cases for a positive trigger time. If it has passed, the expiry is handled at
            // once. If it is in the future, the remaining time is registered again. A negative
            // time never gets here, because wifiDiscoverySanityCheck returns false for it.
            long now = System.currentTimeMillis();
            long triggerTime = settings.getWiFiDiscoverTime();
            if (triggerTime > 0 && now >= triggerTime) {
                onWiFiDiscoverTimerExpiry();
            } else if (triggerTime > 0 && now < triggerTime) {
                // Example: trigger 1 000 000 and now 970 000 give remaining 30 000 ms. The stored
                // value now + remaining is the original 1 000 000 again.
                triggerTime = settings.getWiFiDiscoverTime();
                long remainingTime = triggerTime - now;
                settings.setWiFiDiscoverTime((now + remainingTime));
                _env.getUtilities().registerWithWiFiDiscoveryManager(remainingTime);
            }
        }
    }

    /**
     * Do some version and status sanity checks on the db entry
     */
    private boolean wifiDiscoverySanityCheck(String destinationVersion) {
        boolean ret = false;
        // A stored time of zero counts as broken state. The time is removed and discovery is
        // unregistered. A negative time fails the check silently.
        if (settings.getWiFiDiscoverTime() == 0) {
            settings.removeWiFiDiscoverTime();
            _env.getUtilities().unRegisterWithWiFiDiscoveryManager();
            Logger.error("OtaLibrary", "StateMachineHandler.wifiDiscoverySanityCheck " +
                    "failed: something gone wrong with wifi discover time cann't be zero, abort the process");
        } else if (settings.getWiFiDiscoverTime() >= 0) {
            // Fetch this version from db
            ApplicationEnv.Database.Descriptor descriptor =
                    _env.getDatabase().getDescription(destinationVersion);
            // The remaining checks run in order and stop at the first failure: the descriptor must
            // exist, come from the upgrade repository, have no busy downloader, be in
            // GettingPackage and be wifi-only.
            if (descriptor == null) {
                Logger.error("OtaLibrary", "StateMachineHandler.wifiDiscoverySanityCheck: " +
                        "version is not in db " + destinationVersion);
            } else if (!descriptor.getRepository().equals(UpgradeSourceType.upgrade.toString())) {
                Logger.error(
                        "OtaLibrary",
                        String.format(
                                "StateMachineHandler.wifiDiscoverySanityCheck failed: version %s that is with repository %s (expected upgrade as repository)",
                                destinationVersion, descriptor.getRepository()));
            } else if (_downloader != null && _downloader.isBusy()) {
                Logger.debug("OtaLibrary", "StateMachineHandler.wifiDiscoverySanityCheck " +
                        "failed: downloading is in progress");
            } else if (descriptor.getState() != State.GettingPackage) {
                Logger.error(
                        "OtaLibrary",
                        String.format(
                                "StateMachineHandler.wifiDiscoverySanityCheck failed: version %s that is in state %s (expected state GettingPackage)",
                                destinationVersion, descriptor.getState().toString()));
            } else if (!descriptor.getContentInfo().isWifiOnly()) {
                Logger.error(
                        "OtaLibrary",
                        String.format(
                                "StateMachineHandler.wifiDiscoverySanityCheck failed: version %s that is in state %s not a WiFiOnly package %s (expected true)",
                                destinationVersion, descriptor.getState().toString(), descriptor.getContentInfo().isWifiOnly()));
            }else{
                // Only a version that passes every check above gets true.
                ret = true;
            }
        }
        return ret;
    }

    public String getAddonNetworkInfo(ApplicationEnv.Database.Descriptor descriptor, String addonInfoStr) {
        ConnectivityManager connectivityManager = (ConnectivityManager) _ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephonyManager = (TelephonyManager) _ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // For any repository other than upgrade, and for a null descriptor, the input string is
        // returned unchanged and may be null.
        String addOnInfo = addonInfoStr;
        // currently we are getting the addon context only for upgrade source so that we don't simply put new string objects having
        // serialized, network-type, isroaming etc info in our state logs. The same can be extended to any upgradesource in future
        if (descriptor != null && descriptor.getRepository().equals(UpgradeSourceType.upgrade.toString())) {
            // The current network type, worked out from the connectivity and telephony managers,
            // is added to the info text by the utilities.
            addOnInfo = _env.getUtilities().addExtraNetworkInfo(NetworkUtils.getCurrentNetworkType(connectivityManager, telephonyManager), addOnInfo);
        }
        return addOnInfo;
    }

    /**
     * Starts or restarts the package download for the device's current version, optionally
     * applying a new download preference first. Unlike most entry points it is not synchronized,
     * although every method it calls is.
     */
    public void onStartContentDownload(DownloadPreference pref) {
        String version;

        ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
        if (dev == null) {
            Logger.error("OtaLibrary", "StateMachineHandler.onStartContentDownload - " +
                    "device: " + _deviceId + " not found in database");
        } else {
            // A preference is saved only when isChangeInPreferenceAllowed returns true. Saving it
            // closes the current downloader so the next download uses it.
            if (pref != null) {
                if (isChangeInPreferenceAllowed(pref, settings.getDownloadPreference())) {
                    settings.setDownloadPreference(pref);
                    onDownloadPreferenceChanged();
                }
            }
            // The version comes from the device row, and that version is the one passed to
            // onGetDescriptor below.
            version = dev.getVersion();

            //execute this current state and change to the new state if needed
            if (dev.getState() == State.GettingPackage) {
                // Already downloading, so the state machine runs again. Because the downloader may
                // just have been closed, getUpgrade creates a new one with the updated preference.
                runStateMachine();
            } else {
                //need to report the client has accepted,so setState and runStateMachine
                onGetDescriptor(version, true, "RS_TEMP_OK");
            }
        }
    }

    /**
     * Decides whether a new download preference may replace the stored one and may change newPref
     * in place. The first preference is normalized and accepted. After that, only a change of
     * preferred network is accepted. A changed location or retry limit is refused, and an
     * identical preference returns false because there is nothing to save.
     */
    private boolean isChangeInPreferenceAllowed(DownloadPreference newPref,
                                                       DownloadPreference oldPref) {

        boolean allowed = true;

        // A null old preference is the first configuration. runStateMachine also calls this with
        // null only to normalize a default preference.
        if (oldPref ==  null) {
            // first time configuration, so save the changes
            newPref.validateRetryLimit(settings.getMaxRetryCountDLException());
            // The retry limit is first checked against the settings maximum.
            // IncrementalDownloadBackoffValueProvider then counts how many of the supplied
            // back-off values it treats as valid.
            IncrementalDownloadBackoffValueProvider backOffValProvider = new IncrementalDownloadBackoffValueProvider(newPref.getBackOffValues());
            // Compared with the retry limit to make sure there is one back-off value for each
            // retry. For example, a limit of 5 with only 3 valid values falls back to the
            // defaults.
            int retryLengthBasedOnBackOffVals = backOffValProvider.retLength();
            //if none of the backoffvalues passed are valid, default would be used
            if (newPref.getRetryLimit() != retryLengthBasedOnBackOffVals) {
                Logger.info("OtaLibrary", "retry limit and the number of valid backoff "
                        + "values do not match, setting to default retry limit & backoffvalues");
                // Both retry limit and back-off values are reset together from settings, so they
                // stay consistent with each other.
                newPref.setRetryLimit(settings.getMaxRetryCountDLException());
                newPref.setBackOffValues(settings.getBackOffValues());
            }

        } else if (!TextUtils.equals(newPref.getDownloadLocation(),
                oldPref.getDownloadLocation())) {
            Logger.info("OtaLibrary", "download in progress, cannot change download location now");
            allowed = false;
        } else if (!newPref.getPreferredNetwork().equals(oldPref.getPreferredNetwork())) {
            // A network change is accepted, but the retry limit and back-off values are copied
            // from the old preference, so the retry plan of a download already running is kept.
            newPref.setRetryLimit(oldPref.getRetryLimit());
            newPref.setBackOffValues(oldPref.getBackOffValues());
        } else if (newPref.getRetryLimit() != oldPref.getRetryLimit()) {
            // A retry limit change on its own is refused. Retry limits change only at first
            // configuration.
            Logger.info("OtaLibrary", "download in progress, cannot change retry count now");
            allowed = false;
        } else {
            // Same location, network and retry limit means nothing changed, so false is returned
            // and the caller saves nothing.
            allowed = false;
        }
        return allowed;
    }

    private void initializePlugins() {
        // Load all upgrade plugins
        {
            // Get all versions in the db
            List<ApplicationEnv.Database.Descriptor> descriptors = new LinkedList<ApplicationEnv.Database.Descriptor>();
            // Versions whose descriptor can't be read are logged and skipped, so plugins get only
            // the versions that can be read in full.
            List<String> versions = _env.getDatabase().getVersions();
            if (versions != null) {
                ApplicationEnv.Database.Descriptor d;

                // Load all descriptors of those versions
                for (String v : versions) {
                    d = _env.getDatabase().getDescription(v);
                    if (d == null) {
                        Logger.error("OtaLibrary", "StateMachineHandler.initializePlugins: version " + v + " in db but could not get description");
                    } else {
                        descriptors.add(d);
                    }
                }
            }
            // Load configured plugins with them
            _upgradePlugins.initializePlugins(descriptors);
        }
    }

    /**
     * After this, _upgradePlugins is null until a new handler is built.
     */
    private void releasePlugins() {
        _upgradePlugins.releasePlugins();
        _upgradePlugins = null;
    }

    /**
     * Posts the oldest pending status record for this device to the server, one at a time. The
     * next record is sent from handleStateResponse once the server has answered.
     */
    private synchronized void sendUpgradeStatus() {
        // Re-entrant calls are common, because runStateMachine calls this both before and after
        // its switch. The flag makes every call after the first return until the reply comes back.
        if (_isSendingUpgradeStatus) {
            Logger.debug("OtaLibrary", "StateMachineHandler.sendUpgradeStatus: already sending status");
            return;
        }

        // A null record means nothing is waiting to be reported.
        final ApplicationEnv.Database.Status upgradeStatus = _env.getDatabase().get_status(_deviceId);
        if (upgradeStatus == null) {
            Logger.debug("OtaLibrary", "StateMachineHandler.sendUpgradeStatus: no unlogged events.");
            // With nothing left to report, a wait that is still active is lifted. The timer is
            // stopped, the response set to continue, and the state machine runs again. Because the
            // response is now continue, this branch is not entered again in that run.
            if (isServiceControlEnabled()) {
                if ("wait".equalsIgnoreCase(settings.getServiceControlResponse())) {
                    stopTimer();
                    settings.setServiceControlResponse("continue");
                    runStateMachine();
                }
            }
            return;
        }

        // The flag is set before the web call is built, so any call made while the request is
        // being prepared returns early.
        _isSendingUpgradeStatus = true;
        // While service control is on, every posted state except Result puts the device into wait
        // with a timeout. Transitions pause until handleStateResponse or the timer's defaultAction
        // changes the response.
        if (isServiceControlEnabled() && !"Result".equalsIgnoreCase(upgradeStatus.getState())) {
            settings.setServiceControlResponse("wait");
            startTimer();
        }
        ApplicationEnv.Database.Device device = _env.getDatabase().getDevice(upgradeStatus.getDeviceId());
        final int id = upgradeStatus.getId();
        // Record times are in milliseconds and are sent in seconds. For example, 1 700 000 123 456
        // becomes 1 700 000 123.
        long epochTime = upgradeStatus.getTime() / 1000;

        // Status codes map to server words: RS_OK to DONE, RS_FAIL to FAILED, RS_TEMP_OK to
        // PROCESSING, and anything else to IGNORED.
        String statusStr = upgradeStatus.getStatus().equals("RS_OK") ? "DONE" : upgradeStatus.getStatus().equals("RS_FAIL") ? "FAILED" :
                upgradeStatus.getStatus().equals("RS_TEMP_OK") ? "PROCESSING" : "IGNORED";

        // Builds text such as "cur: 1.0; src: 1.0; dest: 2.0; upgradeSource:upgrade; <info>;
        // reportingTag: t; trackingId: x". The repository and info parts are left out when they
        // are null.
        String addonStatusInfo = "cur: " + upgradeStatus.getDeviceVersion()
                + "; src: " + upgradeStatus.getSrcVersion() + "; dest: " + upgradeStatus.getDestVersion()
                + ((upgradeStatus.getRepository() != null) ? "; upgradeSource:" + upgradeStatus.getRepository() : "") + ((upgradeStatus.getInfo() != null) ? "; " + upgradeStatus.getInfo() : "")
                + "; reportingTag: " + upgradeStatus.getReportingTag() + "; trackingId: " + upgradeStatus.getTrackingID();

        Logger.debug("OtaLibrary", "StateMachineHandler.sendUpgradeStatus: " + addonStatusInfo + ". time: " + epochTime);

        // The record's device may have been unregistered. In that case nothing is posted, and the
        // sending flag set above stays true.
        if (device == null) {
            Logger.debug("OtaLibrary", "StateMachineHandler.sendUpgradeStatus: device has got unregistered, return");
        } else {
            // URL parts come from settings and from the device's context and key. The record's
            // state and tracking id are also passed to the URL constructor.
            UrlRequest urlRequest = new UrlRequest(settings.getMasterCloud(), settings.getUpgradeStateUrl(), device.getCdsContext(), device.getCdsContextKey(), upgradeStatus.getState(),
                    upgradeStatus.getTrackingID(), settings.getUpgradeStateHttpSecure(), settings.getStateRequestTestUrl());

            // The status field joins the mapped word and OtaLibraryUtils.getStatus of the info
            // text with a colon, for example "DONE:" followed by that result.
            StateRequest req = new StateRequest(device.getId(), device.getContentTimestamp(), device.getDeviceInfo(), device.getExtraInfo(),
                    null, addonStatusInfo, null, device.getIdType(), statusStr + ":" + OtaLibraryUtils.getStatus(addonStatusInfo), upgradeStatus.getReportingTag(), null, null);


            // Retry count, HTTP method and proxy come from settings, and the state request is sent
            // as a JSON string payload.
            WebRequest webRequest = new WebRequest(StateUrlConstructor.constructUrl(urlRequest), settings.getUpgradeStateHttpRetries(), settings.getUpgradeStateHttpMethod(),
                    null, new WebRequestPayload(WebRequestPayloadType.string, req.toJson()), settings.getCdsHttpProxyHost(), settings.getCdsHttpProxyPort());

            // The record id is captured so the reply removes exactly the record that was posted,
            // even if newer records were added in the meantime.
            ResponseHandler responseHandler = new ResponseHandler() {
                @Override
                public void handleResponse(WebResponse response) {
                    handleStateWebResponse(response, id);
                }
            };

            // The call is asynchronous and reports through the handler above, so this method
            // returns while the flag is still set.
            WebService.call(OtaLibraryService.getInstance(), webRequest, responseHandler,
                    new otaWebServiceRetryHandler(), null);
        }
    }

    /**
     * Web Service status response handler
     */
    public synchronized boolean handleStateWebResponse(WebResponse webResponse, int id) {
        boolean httpResp = false;

        // Any status other than 200 is a failure and the record stays stored for a later attempt.
        if (webResponse.getStatusCode() != 200) {
            Logger.error("OtaLibrary", "StateMachineHandler.handleStateWebResponse: received http error " + webResponse.getStatusCode());
            // A status code of 0 leaves the sending flag set, so further posts stay blocked until
            // onRadioUp or a later reply clears it. Other error codes clear the flag at once.
            if (webResponse.getStatusCode() != 0) {
                _isSendingUpgradeStatus = false;
            }
            // Reset service controls on http failure
            if (isServiceControlEnabled()) {
                {
                    stopTimer();
                    settings.setServiceControlResponse("continue");
                    runStateMachine();
                }
            }
        } else {
            // A 200 with no payload is handled like an error: the flag is cleared, service control
            // is reset, and the record is kept.
            if (webResponse.getPayload() == null) {
                Logger.error("OtaLibrary", "StateMachineHandler.handleStateWebResponse: response payload is null");
                _isSendingUpgradeStatus = false;
                // Reset service controls on null payload
                if (isServiceControlEnabled()) {
                    stopTimer();
                    settings.setServiceControlResponse("continue");
                    runStateMachine();
                }
            } else {
                // Finish handling
                httpResp = true;
                // Only a 200 with a payload reaches the parser, and only this case returns true.
                handleStateResponse(webResponse.getPayload(), id);
            }
        }
        return httpResp;
    }

    private void handleStateResponse(final JSONObject stateResp, int id) {

        // The flag is cleared before anything else, so the sendUpgradeStatus calls below,
        // including the one inside runStateMachine, can post the next record.
        _isSendingUpgradeStatus = false;
        StateResponse stateResponse = StateResponse.fromJsonString(stateResp.toString(), com.motorola.cds.cdsservice.responsedataobjects.StateResponse.class);
        //Remove the stored status in data block
        _env.getDatabase().remove_status(id);
        // The record was removed just above, before proceed was looked at, so it is not sent again
        // whatever the answer.
        boolean isProceedTrue = stateResponse.isProceed();
        // If proceed==false, don't continue state machine
        if (isProceedTrue) {
            ApplicationEnv.Database.Device device = _env.getDatabase().getDevice(_deviceId);
            // A device in Result is not refreshed. For any other device, a content timestamp that
            // differs from the stored one means the server changed the offered content.
            if (device != null && device.getState() != State.Result) {
                // When the content timestamp changed, refresh the stored content info and device tracking data
                long respContentTimeStamp = stateResponse.getContentTimestamp();
                long currentContentTimeStamp = device.getContentTimestamp();
                if (respContentTimeStamp != currentContentTimeStamp) {
                    Logger.debug("OtaLibrary", "mismatch in ContentTimeStamp: currentContentTimeStamp: "
                            + currentContentTimeStamp + " responseContentTimeStamp: " + respContentTimeStamp
                            + "; updating the new ContentInfo info");
                    // The same plugin lookup as in checkForUpdateResult gives the concrete
                    // ContentInfo class for this device's context.
                    ContextPlugin plugin = ContextPlugins.get(device.getCdsContext());

                    ContentInfo contentInfo = null;
                    try {
                        contentInfo = ContentInfo.fromJsonString(stateResp.get("content").toString(), plugin.getContentInfoClass());
                    } catch (JSONException e) {
                        Logger.error("OtaLibrary", "OTAUpgradeSource.handleCheckWSResponse - error parsing content info from response " + e);
                    }
                    // A changed timestamp without readable content is only logged, and the stored
                    // timestamp is left as it is, so the mismatch shows again on the next reply.
                    if (contentInfo == null) {
                        Logger.info("OtaLibrary", "change in contentTimeStamp but there is no new content,so not able to update new content");
                    } else {
                        // The version's content info column is overwritten first. The device row
                        // then gets the new tags, tracking id and timestamp, and the client is
                        // told about the updated content.
                        _env.getDatabase().update_column_vt("ContentInfo", contentInfo.toJsonString(false), device.getVersion());
                        if (!_env.getDatabase().updateDevice(_deviceId, 
                                stateResponse.getReportingTags(), stateResponse.getTrackingId(), 
                                stateResponse.getContentTimestamp())) {
                            Logger.error("OtaLibrary", "StateMachineHandler - handleStateResponse: error updating device table for device: " + _deviceId);
                        }

                        OtaLibraryUtils.sendContentInfoUpdatedNotificaiton(_deviceId, contentInfo);
                    }
                }
            }
            // A proceed reply lifts any wait. The timer is stopped and the state machine resumes
            // with continue before the next record is posted.
            if (isServiceControlEnabled()) {
                stopTimer();
                settings.setServiceControlResponse("continue");
                Logger.debug("OtaLibrary", "handleStateResponse server told to : " + settings.getServiceControlResponse());
                runStateMachine();
            }
            // If there is anything else to send, send it now
            sendUpgradeStatus();
        } else {
            // With proceed false and service control on, the response becomes cancel and the OTA
            // is cancelled. With service control off, the refusal is only logged and the state
            // machine is not advanced from here.
            Logger.error("OtaLibrary", "StateMachineHandler - handleStateResponse: received proceed=false in state response");
            if (isServiceControlEnabled()) {
                stopTimer();
                settings.setServiceControlResponse("cancel");
                Logger.debug("OtaLibrary", "handleStateResponse server told to : " + settings.getServiceControlResponse());
                cancelOTA(UpdateFailureInfo.FailureCode.UPDATE_CANCELLED_BY_SERVER, "OTA cancelled by server");
            }
        }
    }

    /**
     * Starts the package download for a descriptor, or skips straight to the download result when
     * the file is already complete. The preference is passed to the new download handler.
     */
    private synchronized void getUpgrade(ApplicationEnv.Database.Descriptor desc, final DownloadPreference pref) {
        ContentInfo md;
        DownloadHelper dl;

        // Make sure that we aren't already doing a copy/download.
        if (_downloader != null) {
            // A busy handler means a copy or download is already running, so this run does
            // nothing. An idle handler is closed and replaced.
            if (_downloader.isBusy()) {
                Logger.debug("OtaLibrary", "StateMachineHandler.getUpgrade: copying or downloading is in progress");
                return;
            }
            _downloader.close();
            _downloader = null;
        }

        // Find the upgradesource, create a downloader and tell it to download.
        UpgradeSource source = _upgradePlugins.getUpgradeSource(UpgradeSourceType.valueOf(desc.getRepository()));
        // Don't have downloader download direct (the default location)
        if (source.doYouDownloadDirectly(desc)) {
            // Download to local disk and tell this service we're done
            Logger.error("OtaLibrary", "StateMachineHandler.getUpgrade - failed to download directly");
            // Sources that download directly handle the transfer themselves and report back on
            // their own. No handler is kept in _downloader.
            source.downloadDirectly(desc);
        } else {
            // The package size from the content info sets how much storage the helper expects the
            // full image to need.
            md = desc.getContentInfo();
            Logger.debug("OtaLibrary", "package size: " + md.getSize());

            // Enforce storage limitations
            // Make sure that there will be enough disk space for the full image
            {
                // The helper is built from the local path settings give for this version. The
                // comment on the next line says a finished download makes the value returned by
                // left() zero.
                dl = new DownloadHelper(desc.getVersion(),
                        FileUtils.getLocalPath(_env, settings, desc.getVersion()), md.getSize());
                // If the file has been downloaded, then this will be 0
                if (dl.isDone()) {
                    Logger.info("OtaLibrary", "StateMachineHandler.getUpgrade: file already downloaded "
                            + dl.fileName() + " is already here");
                    // An already complete file goes straight to onContentDownloadResult with a
                    // null path. That moves the state to Querying without any transfer.
                    onContentDownloadResult(desc.getVersion(), desc.getRepository(), null);
                    return;
                }

                // The space still needed is passed in, and the settings may end up pointing to a
                // different location, so the helper is rebuilt from the new local path before it
                // is used.
                FileUtils.ReturnCode retval = FileUtils.setPackageDownloadLocation(_env, dl.left(), settings, desc.getVersion(), pref.getDownloadLocation());
                // recalculate as the download location may have changed
                dl = new DownloadHelper(desc.getVersion(),
                        FileUtils.getLocalPath(_env, settings, desc.getVersion()), md.getSize());

                // Check if package path failed
                if (FileUtils.ReturnCode.PACKAGE_PATH_FAIL_CACHE == retval) {
                    // Find out if this is because the cache partition was full or
                    // because the user never got to reboot after an incremental update
                    if (BuildPropReader.getOverlay() != null) {
                        // Create a zero byte file on cache if there is one
                        try {
                            // When an overlay property is present, an empty flag file is created
                            // under the cache directory at overlay/nochanges. The version is then
                            // failed with the reboot status.
                            File tmp = new File(FileUtils.getCacheDirectory(_env) + "overlay/nochanges");
                            tmp.getParentFile().mkdirs();
                            if (!tmp.createNewFile())
                            {
                                Logger.error("OtaLibrary", "Could not create flag file on cache.");
                            }
                        } catch (IOException e) {
                            Logger.error("OtaLibrary", String.format("Could not create flag file on cache: %s", e.getMessage()));
                        }
                        // Fail with error for reboot
                        Logger.error("OtaLibrary", "StateMachineHandler.getUpgrade - insufficient space reboot");
                        // The message reports the space still needed in bytes, with
                        // ERROR_INSUFFICIENT_SPACE_REBOOT and STATUS_RESOURCES_REBOOT.
                        failDownload(desc.getVersion(), DownloadInfo.DownloadErrorCode.ERROR_INSUFFICIENT_SPACE_REBOOT,
                                OtaLibraryConstants.DownloadStatus.STATUS_RESOURCES_REBOOT, "needed a cache space of " + dl.left() + " bytes reboot may fix as IncrementalUpdate will delete any of their files");
                    } else {
                        // Cache was full
                        Logger.error("OtaLibrary", "StateMachineHandler.getUpgrade - insufficient space");
                        // Sizes in this message are divided by FileUtils.MEGABYTE with integer
                        // division, so fractions of a megabyte are dropped.
                        long availableCacheSize = _env.getUtilities().getAvailableCacheSize();
                        failDownload(desc.getVersion(), DownloadInfo.DownloadErrorCode.ERROR_INSUFFICIENT_SPACE,
                                OtaLibraryConstants.DownloadStatus.STATUS_RESOURCES, "needed a cache space of " + dl.left() / FileUtils.MEGABYTE + " MB free, available space on /data is \""
                                + availableCacheSize / FileUtils.MEGABYTE + " MB\".");
                    }
                } else if (FileUtils.ReturnCode.PACKAGE_PATH_FAIL_DATA == retval) {
                    Logger.error("OtaLibrary", "StateMachineHandler.getUpgrade - location error");
                    // A data partition failure reports needed and available space in whole
                    // megabytes, with STATUS_SPACE.
                    long availableDataPartitionSize = _env.getUtilities().getAvailableDataPartitionSize();
                    failDownload(
                            desc.getVersion(),
                            DownloadInfo.DownloadErrorCode.ERROR_INSUFFICIENT_SPACE,
                            OtaLibraryConstants.DownloadStatus.STATUS_SPACE,
                            "not enough free space on /data. Package needs \"" + dl.left() / FileUtils.MEGABYTE
                                    + " MB\" free, available space on /data is \""
                                    + availableDataPartitionSize / FileUtils.MEGABYTE + " MB\".");
                } else {
                    Logger.info("OtaLibrary", "StateMachineHandler.getUpgrade - downloadUpgrade");
                    // The handler comes from the same source and is kept in the static field, so
                    // isBusy checks and later closes find it.
                    _downloader = source.getDownloadHandler(_deviceId);
                    _downloader.downloadUpgrade(desc, pref);
                }
            }
        }
    }

    public synchronized void failDownload(String version, DownloadInfo.DownloadErrorCode errorCode, OtaLibraryConstants.DownloadStatus status) {
        Logger.error("OtaLibrary", String.format("StateMachineHandler.failedDownload: %s : %s", version, status.toString()));
        // The status name alone becomes the failure info stored with the Result state.
        failDownloadInternal(version, errorCode, status.toString());
    }

    public synchronized void failDownload(String version, DownloadInfo.DownloadErrorCode errorCode, OtaLibraryConstants.DownloadStatus status, String addOnInfo) {
        // The stored info is the status, then ";  AddOnInfo: " with two spaces, then the extra
        // text.
        failDownloadInternal(version, errorCode, status.toString() + ";  AddOnInfo: " + addOnInfo);
    }

    /**
     * Returns phone info from addExtraPhoneInfo(null, false) only for upgrade-repository
     * descriptors. Otherwise, including for a null descriptor, it returns null.
     */
    public String getAddonInfo(ApplicationEnv.Database.Descriptor desc) {
        String addonInfo = null;
        if (desc != null && desc.getRepository().equals(UpgradeSourceType.upgrade.toString())) {
            addonInfo = _env.getUtilities().addExtraPhoneInfo(null, false);
        }
        return addonInfo;
    }

    /**
     * Marks a version as a failed Result, tells the client about the download error, removes the
     * version's data, and posts the status. Nothing happens when the version has no descriptor,
     * apart from closing the downloader.
     */
    private void failDownloadInternal(String version, DownloadInfo.DownloadErrorCode errorCode, String info) {
        if (_downloader != null) {
            _downloader.close();
            _downloader = null;
        }

        // This is so that the following codes will execute only if there is an entry in db for this version
        ApplicationEnv.Database.Descriptor version_md = _env.getDatabase().getDescription(version);
        // The descriptor is read before cleanup because its content info is still needed for the
        // error message to the client.
        if (version_md == null) {
            Logger.error("OtaLibrary", "no version found for this version in db,drop the request to floor");
        } else {
            // The device's reporting tags and tracking id go into the Result record, so the
            // failure is reported under the same tracking data as the rest of the update.
            ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
            // Notify database we failed downloading
            _env.getDatabase().setState(version, State.Result, false, info, dev.getReportingTags(), dev.getTrackingId(), _deviceId);

            // Notify device we failed downloading
            _env.getUtilities().sendUpdateDownloadStatusError(_deviceId, version, errorCode, version_md.getContentInfo());

            // Cleanup version
            cleanupVersion(version);
            // Posting comes after cleanup, so the failed Result record is sent even though the
            // version's local data is gone.
            sendUpgradeStatus();
        }
    }

    // fails the version without notifying the client
    private void failDownloadInternalSilent(String version, String info) {
        if (_downloader != null) {
            _downloader.close();
            _downloader = null;
        }

        // This is so that the following codes will execute only if there is an entry in db for this version
        ApplicationEnv.Database.Descriptor version_md = _env.getDatabase().getDescription(version);
        if (version_md == null) {
            Logger.error("OtaLibrary", "no version found for this version in db,drop the request to floor");
        } else {
            // Notify database we failed downloading
            Logger.info("OtaLibrary", "Something gone wrong, Server told to cancel the package with version: " + version);
            ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
            // The reason text passed in is stored as the failure info of the Result record.
            _env.getDatabase().setState(version, State.Result, false, info, dev.getReportingTags(), dev.getTrackingId(), _deviceId);
            // Cleanup version
            cleanupVersion(version);
            sendUpgradeStatus();
        }
    }

    // records a failed notification and reports it
    private void failNotify(String version, ContentInfo md, String upgradeSourceStr, String packageLocation, String errorInfo, String addOnInfo,
            String reportingTag, String tracking_id, String deviceId) {
        // Used when an offered version is rejected before it is stored. setStatus is given the
        // full content info and source so that a status can be reported for a version that never
        // entered the state machine.
        Logger.error("OtaLibrary", "StateMachineHandler.failNotify: notification failed from repository " + upgradeSourceStr + " for reason " + errorInfo + "; additional information: " + addOnInfo);
        // Change state of this version to failed
        _env.getDatabase().setStatus(version, md, upgradeSourceStr, packageLocation, errorInfo, addOnInfo, reportingTag, tracking_id, deviceId);
        // If there is anything else to send, send it now
        sendUpgradeStatus();
    }

    /**
     * getDescription where md could be null
     */
    public synchronized ApplicationEnv.Database.Descriptor getDescription(String version) {
        // May return null when the version is unknown; callers must check.
        ApplicationEnv.Database.Descriptor md = _env.getDatabase().getDescription(version);
        return md;
    }

    /**
     * getContentInfo
     */
    public synchronized ContentInfo getContentInfo() {
        // Returns the content info of the device's current version, or null when the device or its
        // descriptor is missing. Service-control checks and the timer rely on this null to do
        // nothing.
        ContentInfo md = null;
        String version;
        // Fetch this request's device from db
        ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
        if (dev == null) {
            Logger.error("OtaLibrary", "StateMachineHandler.runStateMachine - device with Id:" + _deviceId + " could not be found in database");
        } else {
            version = dev.getVersion();
            ApplicationEnv.Database.Descriptor desc = _env.getDatabase().getDescription(version);
            if (desc != null) {
                md = desc.getContentInfo();
            }
        }
        return md;
    }

    /**
     * Removes a version's database entry, files and prefs unless another device, not in Result, is
     * still working on it. An empty device list means nobody holds it, so it is removed.
     */
    private void cleanupVersion(String version) {
        // Assume we can remove; fail to remove if another (non-result state) device exists that requires this source
        boolean removevers = true;

        // Loop through all devices until we can't find anyone else working on the version
        List<ApplicationEnv.Database.Device> devices = _env.getDatabase().getDevices(version);
        // This device and any device already in Result are skipped. The first other device still
        // in progress keeps the version.
        if ((!devices.isEmpty())) {
            for (ApplicationEnv.Database.Device device : devices) {
                // This device in Result state or is this device that sent us to this result state
                // doesn't require retaining the source
                if (device.getId().equals(_deviceId) || device.getState() == State.Result) {
                    continue;
                }
                Logger.debug("OtaLibrary", "StateMachineHandler - cleanupVersion: not deleting version as there is another device: " + device.getId() + " working on it");
                // This is device that is working on this version so lets not delete the version
                removevers = false;
                break;
            }
        }
        // Removal runs in this order: the database entry, then the version's files, then the
        // prefs. cleanupPrefs is not given the version.
        if (removevers) {
            // Delete version_md from the db and delete the local file, prefs and logs
            Logger.debug("OtaLibrary", "StateMachineHandler - cleanupVersion: deleting version: " + version);
            _env.getDatabase().remove(version);
            FileUtils.cleanupFiles(_env, settings, version);
            FileUtils.cleanupPrefs(_env, settings);
        }
    }

    /**
     * Is a this service handler busy on a upgrade?
     */
    public synchronized boolean isBusy() {
        // Busy means the current version's descriptor exists and is in any state but Result. A
        // missing device or descriptor counts as not busy.
        boolean isbusy = false;
        String version = null;
        // Fetch this request's device from db
        ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
        if (dev == null) {
            Logger.debug("OtaLibrary", "StateMachineHandler.isBusy: device has got unregistered return false");
        } else {
            version = dev.getVersion();
            // Check if requested version exists in db
            ApplicationEnv.Database.Descriptor version_md = _env.getDatabase().getDescription(version);
            if (version_md != null && version_md.getState() != State.Result) {
                isbusy = true;
            }
        }
        return isbusy;
    }

    /**
     * Carries out the work for the device's stored state, bracketed by two status posts. Most
     * cases only record a state or notify the client. The next step is usually started by a client
     * or server callback, not by this method calling itself.
     */
    private synchronized void runStateMachine() {
        String version = null;

        // Posting first reports the state the caller just stored. With service control on, this
        // post can itself switch the response to wait, and that wait is then honoured below.
        this.sendUpgradeStatus();

        // Fetch this request's device from db
        ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
        if (dev == null) {
            Logger.error("OtaLibrary", "StateMachineHandler.runStateMachine - device with Id:" + _deviceId + " could not be found in database");
        } else {
            version = dev.getVersion();
            // Check if requested version exists in db
            ApplicationEnv.Database.Descriptor version_md = _env.getDatabase().getDescription(version);
            // A missing descriptor skips both the switch and the closing post. The post made at
            // the start has already gone out.
            if (version_md == null) {
                Logger.error("OtaLibrary", "StateMachineHandler.runStateMachine - version descriptor is null ");
            } else {
                // Change exec constraint
                if (isServiceControlEnabled()) {
                    // Service control works here as it does in isStateTransitionAllowed, except
                    // that a cancel uses INTERNAL_ERROR with a timeout message. A device in Result
                    // is exempt, so its cleanup still runs.
                    Logger.debug("OtaLibrary", "StateMachineHandler.runStateMachine: server told to :" + settings.getServiceControlResponse());

                    if (dev.getState() != State.Result) {
                        // A wait ends the run with no action. The run is repeated after the
                        // server's reply, the timer's defaultAction, or an HTTP failure resets the
                        // response.
                        if ("wait".equalsIgnoreCase(settings.getServiceControlResponse())) {
                            return;
                        } else if ("cancel".equalsIgnoreCase(settings.getServiceControlResponse())) {
                            stopTimer();

                            // The timer is stopped before cancelling so that defaultAction cannot
                            // cancel a second time.
                            cancelOTA(UpdateFailureInfo.FailureCode.INTERNAL_ERROR, "Service control timeout reached");
                            return;
                        }
                    }
                }
                // Notify beginning of state machine
                switch (dev.getState()) {
                    // Notified only records RequestPermission. The closing post reports it, and
                    // the RequestPermission case runs on the next call of this method.
                    case Notified: {
                        // Move to requested state
                        _env.getDatabase().setState(
                                version, State.RequestPermission, "get the permission", dev.getReportingTags(), dev.getTrackingId(), _deviceId);
                        break;
                    }

                    case RequestPermission: {
                        // The stored check reason picks the enum by upper-casing it, so the text
                        // must match a CheckReason name apart from case. "polling" becomes
                        // POLLING. An empty reason skips the answer.
                        String strCheckReason = version_md.getCheckReason();
                        if (!TextUtils.isEmpty(strCheckReason)) {
                            CheckResponse.ContentStatus contentStatus = CheckResponse.ContentStatus.CONTENT_AVAILABLE;
                            CheckResponse.CheckErrorCode checkErrorCode = CheckResponse.CheckErrorCode.ERROR_NONE;
                            // The client is told the content is available, with the stored content
                            // info. Permission itself comes back through later calls such as
                            // onStartContentDownload.
                            CheckReason checkReason = CheckReason.valueOf(strCheckReason.toUpperCase());
                            Logger.debug("OtaLibrary", "StateMachineHandler.runStateMachine: checkReason : " + checkReason.toString());
                            ContentInfo contentInfo = version_md.getContentInfo();
                            _env.getUtilities().sendCheckResponse(_deviceId, checkReason, contentStatus, checkErrorCode, contentInfo);
                        }
                        break;
                    }

                    case GettingDescriptor: {
                        // The upgrade source is asked for the download descriptor. Its result
                        // comes back through onGetDescriptorResult.
                        UpgradeSource source = _upgradePlugins.getUpgradeSource(UpgradeSourceType.upgrade);
                        source.checkForDownloadDescriptor(version, _deviceId);
                        break;
                    }

                    // With no saved preference, a default one is validated like a first
                    // preference and saved, as the downloader and its retry handlers read it.
                    case GettingPackage: {
                        // Set preference
                        DownloadPreference pref = settings.getDownloadPreference();
                        // If pref is null then create with default values
                        if (pref == null) {
                            // With no stored preference, a default one is created and normalized
                            // as a first configuration through the null old preference. It is
                            // saved before getUpgrade so later preference changes compare against
                            // it.
                            pref = new DownloadPreference();
                            isChangeInPreferenceAllowed(pref, null);
                            settings.setDownloadPreference(pref);
                        }

                        // getUpgrade may return at once when a download is already running, so
                        // repeated runs in GettingPackage do not start a second download.
                        getUpgrade(version_md, pref);
                        break;
                    }

                    case Querying: {
                        Logger.debug(
                                "OtaLibrary",
                                "StateMachineHandler.runStateMachine - Device: " + _deviceId
                                        + "State: " + State.Querying);

                        // Check that the downloaded package is already on disk
                        {
                            // The package path comes from settings for this version. It must exist
                            // before the user is told the download is complete.
                            String localPath = FileUtils.getLocalPath(_env, settings, version);

                            // Check if file exists at previous location
                            if (!(new File(localPath)).exists()) {
                                // A missing file fails the version directly with Result false and
                                // cleans it up. The client is not notified here, unlike in
                                // failDownloadInternal.
                                Logger.error("OtaLibrary", "StateMachineHandler.runStateMachine: version " + version + " is in database as querying but not on disk... cleaningup");

                                // Fail downloading
                                _env.getDatabase().setState(
                                        version,
                                        State.Result,
                                        false,
                                        (FileUtils.getLocalPath(_env, settings, version) + " file not found at " + localPath + " file not found in device cache"),
                                        dev.getReportingTags(), dev.getTrackingId(), _deviceId);
                                // Cleanup version
                                cleanupVersion(version);
                                break;
                            }
                            Logger.debug("OtaLibrary", "StateMachineHandler.runStateMachine: version " + version + " download complete, now querying the user");

                            // Notify device user can now check the status of the download
                            long download_size = version_md.getContentInfo().getSize();
                            // The client gets the package size from the content info and the local
                            // path, ready to ask the user about installing.
                            _env.getUtilities().sendUpdateDownloadStatusSuccess(_deviceId, version, download_size, localPath, version_md.getContentInfo());
                        }
                        break;
                    }

                    case Upgrading: {
                        Logger.info("OtaLibrary", "StateMachineHandler.runStateMachine - Upgrading ");
                        // Check the number of time upgrades have be attempted for this version
                        int upgradeAttemptCount = settings.getUpgradeAttemptCount();
                        int maxUpgradeAttemptCount = settings.getMaxUpgradeAttemptCount();
                        // The limit is inclusive. With 3 attempts made and a maximum of 3, the
                        // version is failed and cleaned up, so the device stops trying to reboot
                        // into recovery.
                        if (upgradeAttemptCount >= maxUpgradeAttemptCount) {
                            Logger.error("OtaLibrary", "StateMachineHandler.runStateMachine version " + version + " upgrade attempt count beyond threshold " + maxUpgradeAttemptCount);

                            // Notify database we failed installing
                            _env.getDatabase().setState(
                                    version,
                                    State.Result,
                                    false,
                                    "Update failed due to an unknown problem in recovery.  Preventing reboots.", dev.getReportingTags(), dev.getTrackingId(), _deviceId);
                            // Cleanup version
                            cleanupVersion(version);
                            break;
                        }

                        // Check that the downloaded package is already on disk
                        String localPath = FileUtils.getLocalPath(_env, settings, version);

                        // Check if file exists at previous location
                        if (!(new File(localPath)).exists()) {
                            // A missing package while Upgrading fails the version the same way as
                            // in Querying.
                            Logger.error("OtaLibrary", "StateMachineHandler.runStateMachine version " + version + " is in database as upgrading but not on disk... cleaningup");
                            _env.getDatabase().setState(
                                    version,
                                    State.Result,
                                    false,
                                    (FileUtils.getLocalPath(_env, settings, version) + " file not found in device cache"), dev.getReportingTags(), dev.getTrackingId(), _deviceId);
                            // Cleanup version
                            cleanupVersion(version);
                            break;
                        }

                        // When the checks pass, this case only logs. No install action is started
                        // from here.
                        Logger.debug("OtaLibrary", "StateMachineHandler.runStateMachine: preparing the device to upgrade to version " + version);
                        break;
                    }

                    // Reaching Result cleans up the version here as well. cleanupVersion still
                    // keeps it while another device is working on it.
                    case Result: {
                        Logger.info("OtaLibrary", "StateMachineHandler.runStateMachine: version " + version + " in Result state, cleaning up");
                        // Cleanup version
                        cleanupVersion(version);
                        break;
                    }

                    // States with no case, such as Idle, are only logged. The closing status post
                    // below still runs.
                    default: {
                        Logger.error("OtaLibrary", "StateMachineHandler.runStateMachine - unknown state= " + dev.getState().toString() + "for device: " + _deviceId);
                    }
                } // switch
                // If there is anything else to send, send it now
                sendUpgradeStatus();
            }
        }
    }

    public synchronized void cancelOTA(UpdateFailureInfo.FailureCode errorCode, String info) {
        // Sends the cancel response to the client by default.
        cancelOTA(errorCode, info, true);
    }

    //After an update is cancelled,a cancel response is sent to the client
    public synchronized void cancelOTA(UpdateFailureInfo.FailureCode errorCode, String info, boolean sendCancelResp) {
        String version = null;
        // Cancels whatever version the device is currently on. A device or version missing from
        // the database makes the cancel a logged no-op.
        ApplicationEnv.Database.Device dev = _env.getDatabase().getDevice(_deviceId);
        if (dev == null) {
            Logger.error("OtaLibrary", "StateMachineHandler.cancelOTA: could not find device with id" + _deviceId + " in database");
        } else {
            version = dev.getVersion();

            ApplicationEnv.Database.Descriptor version_md = _env.getDatabase().getDescription(version);
            if (version_md != null) {
                Logger.debug("OtaLibrary", "StateMachineHandler.cancelOTA: device " + _deviceId + "; in state: " + dev.getState());
                // The content info is read before the version is failed, because cleanup may
                // remove the descriptor that the cancel response needs.
                ContentInfo c_Info = version_md.getContentInfo();
                // Callers that give no text get a default message naming the version.
                if (info == null || info.isEmpty()) {
                    info = "StateMachineHandler.cancelOTA: !!forcefully moving version:" + version + " to Result state as OTA cancelled by server!!";
                }
                // The version is moved to Result silently, which closes the downloader, cleans up
                // and posts the status. The client learns about it only through the cancel
                // response below.
                failDownloadInternalSilent(version, info);
                // With sendCancelResp false, the version is still failed but the client is not
                // told.
                if (sendCancelResp) {
                    OtaLibraryUtils.sendUpdateCanceledResponse(_deviceId, errorCode, info, c_Info);
                }
            } else {
                Logger.error("OtaLibrary", "StateMachineHandler.cancelOTA: could not find version " + version + " in database, ignoring cancel req");
            }
        }
    }

    private boolean isServiceControlEnabled() {
        boolean shouldIenableServiceControl = false;
        // Both the cancel feature in settings and the current version's content info must allow
        // service control. Each call reads the device and descriptor from the database again.
        if (!OtaSettingsUtil.isFeatureOn(settings.getCancelFeature())) {
            Logger.debug("OtaLibrary", "ota cancel feature not avaialble");
        } else {
            ContentInfo c_info = getContentInfo();
            // No current content info, for example once the version has been cleaned up, counts as
            // disabled. After cleanup every service-control gate opens.
            if (c_info != null && c_info.isServiceControlEnabled()) {
                shouldIenableServiceControl = true;
            }
        }
        return shouldIenableServiceControl;
    }

    private int startTimer() {
        // Without current content info no timer is set, so nothing fires if the server never
        // answers.
        ContentInfo c_info = getContentInfo();
        if (c_info == null) {
            Logger.debug("OtaLibrary", "startTimer, not setting the timer as description is null");
        } else {
            synchronized (this) {
                try {
                    // Only one timer at a time. A new wait while one is pending keeps the first
                    // deadline.
                    if (null == _mTimer) {
                        TimerTask mTimerTask = new defaultAction(c_info);
                        _mTimer = new Timer();
                        // The delay is the service timeout in seconds times 1000, so a timeout of
                        // 30 fires defaultAction after 30000 ms.
                        _mTimer.schedule(mTimerTask, c_info.getServiceTimeoutSeconds() * 1000);
                    } else {
                        Logger.debug("OtaLibrary", "defaultAction have been scheduled, do nothing");
                    }
                } catch (IllegalArgumentException e) {
                    // Timer.schedule throws IllegalArgumentException for a negative delay and
                    // IllegalStateException for a cancelled timer. Both are logged and no timer is
                    // kept for the first case.
                    Logger.error("OtaLibrary", "startTimer, IllegalArgumentException, ignore it." + e);
                } catch (IllegalStateException ie) {
                    Logger.error("OtaLibrary", "startTimer, IllegalStateException, Maybe canceled. Ignore it" + ie);
                }
            }
        }
        // Always returns 0; callers here ignore the value.
        return 0;
    }

    private void stopTimer() {
        synchronized (this) {
            // A cancelled java.util.Timer cannot schedule again, so the field is set to null and
            // the next startTimer creates a new one.
            if (null != _mTimer) {
                Logger.debug("OtaLibrary", "stopTimer, cancel()");
                _mTimer.cancel();
                _mTimer = null;
            } else {
                Logger.debug("OtaLibrary", "stopTimer, have stoped, do nothing");
            }
        }
    }

    public String getDeviceId() {
        return _deviceId;
    }

    /**
     * Runs on the Timer's own thread when the server has not answered a status post within the
     * service timeout. It uses the content info captured when the timer was scheduled.
     */
    class defaultAction extends TimerTask {
        ContentInfo contentInfo;

        public defaultAction(ContentInfo c_info) {
            contentInfo = c_info;
        }

        @Override
        public void run() {
            // The timer is stopped first so the field is null before any new wait can call
            // startTimer.
            Logger.debug("OtaLibrary", "No Service response, taking  defaultAction");
            stopTimer();
            // If the content allows continuing on service error, the response becomes continue and
            // the state machine runs. runStateMachine is synchronized, so this thread waits for
            // the handler's lock.
            if (contentInfo.isContinueOnServiceError()) {
                settings.setServiceControlResponse("continue");
                runStateMachine();
            } else {
                // Otherwise the OTA is cancelled with INTERNAL_ERROR, and the client receives the
                // cancel response.
                cancelOTA(UpdateFailureInfo.FailureCode.INTERNAL_ERROR, "Update cancelled as service control timed out.");
            }
        }
    }
}
