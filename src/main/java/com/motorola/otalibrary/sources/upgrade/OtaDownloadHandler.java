/*
 * Drives the download of an OTA upgrade package through a bound download service and turns the
 * service's callbacks into state-machine failures and status broadcasts to the client.
 * downloadUpgrade stores the package parameters in static fields, installs retry handlers for
 * selected HTTP status codes and sets the busy flag. It then either binds to the service or, if
 * already bound, issues the request directly; callDownloadRequest registers the callback and sends
 * a JSON-encoded request whose proxy comes from the descriptor or from sync settings. The callback
 * builds its reports from those same static fields, so downloadUpgrade must run before any
 * callback arrives. Finishing, failure, suspension, radio loss and close clear the busy flag and
 * release the binding through unBindwithDownloadService.
 */
package com.motorola.otalibrary.sources.upgrade;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.downloadservice.DownloadService;
import com.motorola.downloadservice.aidl.IDownloadService;
import com.motorola.downloadservice.aidl.IDownloadServiceCallback;
import com.motorola.downloadservice.dataobjects.DownloadRequest;
import com.motorola.downloadservice.dataobjects.builders.DownloadRequestBuilder;
import com.motorola.otalibrary.DownloadHelper;
import com.motorola.otalibrary.StateMachineHandler;
import com.motorola.otalibrary.env.ApplicationEnv;
import com.motorola.otalibrary.env.ApplicationEnv.Database.Descriptor;
import com.motorola.otalibrary.settings.OtaSettingsUtil;
import com.motorola.otalibrary.settings.SyncSettings;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.shared.DownloadPreference;
import com.motorola.otalibrary.shared.NetworkType;
import com.motorola.otalibrary.sources.DownloadHandler;
import com.motorola.otalibrary.sources.UpgradeSourceType;
import com.motorola.otalibrary.utils.FileUtils;
import com.motorola.otalibrary.utils.Logger;
import com.motorola.otalibrary.utils.NetworkUtils;
import com.motorola.otalibrary.utils.OtaLibraryConstants.DownloadStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context, state machine and settings belong to each instance, while the request parameters,
 * handler map and service binding are static and so shared by every instance in the process.
 */
public class OtaDownloadHandler implements DownloadHandler {
    /**
     * True from the moment a download is requested, even before the service connects, until a
     * terminal callback, disconnection, radio loss or close clears it; isBusy returns it and the
     * progress callback only notifies while it is set.
     */
    private AtomicBoolean progress;

    /**
     * Set by downloadUpgrade from the preferred network and checked again on every progress
     * callback, so leaving WiFi mid-download stops the transfer.
     */
    private static boolean wifiOnly;

    private static long time;

    /**
     * Expected total size from the content info; suspended broadcasts report it as the total
     * beside the current file length.
     */
    private static long size;

    private static String version;

    /**
     * Local path of the package; its length on disk is reported as bytes downloaded, and failed()
     * deletes it when no handler matches the status.
     */
    private static String fileName;

    /**
     * HTTP status code to retry handler; downloadUpgrade fills it per download, and a status with
     * no entry aborts the download in failed().
     */
    private static Map<Integer, ResetSMToGettingDescriptor> errorCodeHandlers;

    /**
     * Only consulted for exception strings containing IOException; while still null such strings
     * fall through to the ENOSPC and unknown-exception checks.
     */
    private static ResetSMToGettingDescriptorExceptionHandler ioExceptionHandler;

    /**
     * One id ties together callback registration, the request and unregistration with the service,
     * so all three must use this same value.
     */
    private static final String OTA_DOWNLOAD_ID = 
            "com.motorola.otalibrary.sources.OtaDownloadRequest";

    private final Context ctx;

    private final String deviceId;

    private final StateMachineHandler sm;

    private final ApplicationEnv env;

    private final OtaSettingsUtil settings;

    /**
     * Rebuilt by each downloadUpgrade with the version, local path and expected size; the progress
     * callback asks it whether a notification is due.
     */
    private DownloadHelper _dlHelper;

    /**
     * Non-null means the binding is live, which lets downloadUpgrade skip binding and call
     * callDownloadRequest at once.
     */
    private static IDownloadService mService = null;

    private static ServiceConnection mConnection = null;

    OtaDownloadHandler(Context ctx, String deviceId, StateMachineHandler sm, ApplicationEnv env,
            OtaSettingsUtil settings) {
        this.ctx = ctx;
        this.deviceId = deviceId;
        this.sm = sm;
        this.env = env;
        this.settings = settings;
        this.progress = new AtomicBoolean(false);
        // A fresh map is assigned to a static field, so constructing another instance discards
        // handlers installed for a download already in flight.
        errorCodeHandlers = new HashMap<Integer, ResetSMToGettingDescriptor>();
    }

    /**
     * Receives the download service's events for OTA_DOWNLOAD_ID once callDownloadRequest has
     * registered it.
     */
    private IDownloadServiceCallback mCallback = new IDownloadServiceCallback.Stub() {

        @Override
        public void progress(String id) throws RemoteException {

            // Any progress proves the transfer works, so both retry counters restart from zero.
            settings.clearDownloadRetries();
            settings.clearExceptionDownloadRetries();
            // WiFi-only package that lost WiFi: progress is cleared and the binding dropped
            // without failing the download or sending a suspended status.
            if (wifiOnly
                    && !NetworkUtils.isWifi((ConnectivityManager) ctx
                            .getSystemService(Context.CONNECTIVITY_SERVICE))) {

                Logger.debug(
                        "OtaLibrary",
                        " WiFi-only package but not on WiFi; we cannot continue download");

                progress.set(false);
                unBindwithDownloadService();
                return;
            }

            if (!progress.get() || !_dlHelper.notifyProgress()) {
                // Either nobody cares about our progress (a full download
                // might complete before we notify its progress) or it's not
                // time to notify.
                return;
            }

            _dlHelper.incrementPercentDownloaded();
            // Notify the upper layer about the progress
            Logger.debug("OtaLibrary", "Notifying client about download progress");

            env.getUtilities().sendUpdateDownloadStatusProgress(deviceId, _dlHelper.version(),
                    _dlHelper.size(), _dlHelper.expected(), fileName);

        }

        @Override
        public void failed(String id, int errorCode, String errorDescription,
                String spErrorCode) throws RemoteException {
            Logger.info("OtaLibrary", "OtaDownloadHandler.failed(). Download failed : "
                    + errorCode);

            // Cleared and unbound first, so the handler is idle on every later path here; any
            // retry goes through the error handler, not this binding.
            progress.set(false);
            unBindwithDownloadService();
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no network the failure is neither retried nor reported here.
            if (!NetworkUtils.isNetWorkConnected(cm)) {
                Logger.info("OtaLibrary", "OtaDownloadHandler.failed(). no network, return");
                return;
            }

            // Looked up by HTTP status: a 404 finds the handler installed by downloadUpgrade,
            // while a 500 finds none and aborts.
            ResetSMToGettingDescriptor handler = errorCodeHandlers.get(errorCode);
            if (handler == null) {
                String errStr = "OtaDownloadHandler.failed(), Aborting the OTA process as there is no error handler installed "
                        + errorCode
                        + ":"
                        + errorDescription
                        + ":"
                        + spErrorCode
                        + " "
                        + "runtimeexception";

                Logger.info("OtaLibrary", errStr);
                // The partial file is removed before failing so a later download does not resume
                // from it.
                new File(fileName).delete();
                sm.failDownload(version, DownloadInfo.DownloadErrorCode.ERROR_UNKNOWN, DownloadStatus.STATUS_FAIL,
                        errStr);
                return;
            }

            // A handler already waiting to retry must not be triggered a second time.
            if (handler.isRetryPending()) {
                // no op, retry handler is already in retry
                Logger.error("OtaLibrary", "OtaDownloadHandler.failed(). retry pending, return");
                return;
            }
            // Only a true result produces a suspended ERROR_RETRYING broadcast, carrying the
            // current file length against the expected size; false sends nothing more.
            boolean status = handler.shouldRetry(errorCode);
            Logger.error("OtaLibrary", "OtaDownloadHandler.failed(). retry status " + status);
            if (status) {
                // Send update download suspended
                Descriptor descriptor = sm.getDescription(version);
                env.getUtilities().sendUpdateDownloadStatusSuspended(
                        deviceId,
                        version,
                        DownloadInfo.DownloadErrorCode.ERROR_RETRYING,
                        new File(fileName).length(),
                        size,
                        descriptor.getContentInfo());
            }
        }

        @Override
        public void finished(String id) throws RemoteException {

            // Fetched before progress is cleared; its version and repository go into the internal
            // notification.
            Descriptor desc = sm.getDescription(version);

            Logger.info("OtaLibrary",
                    "OtaDownloadHandler.finished: I appear to have read the entire file "
                            + _dlHelper.expected() + "/" + _dlHelper.left());
            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager tm = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            settings.clearDownloadAuthScope();
            // Label for the network that carried the download, e.g. "wifi" or "carrier_network("
            // plus the WAN type, sent as "NetworkUsedByDownload=wifi;".
            String networkName = "wifi";
            if (!NetworkUtils.isWifi(cm)) {
                networkName = "carrier_network("
                        + NetworkUtils.getWanTypeAsString(cm, tm) + ")";
            }

            progress.set(false);

            env.getUtilities().sendInternalNotification(desc.getVersion(), desc.getRepository(),
                    "NetworkUsedByDownload=" + networkName + ";", deviceId);

            // Counters and the repeated-error code are reset so the next download starts with a
            // clean retry budget.
            settings.clearDownloadRetries();
            settings.clearExceptionDownloadRetries();
            ResetSMToGettingDescriptor.resetRepeatErrorCode();

            unBindwithDownloadService();
        }

        @Override
        public void exception(String id, String spErrorString) throws RemoteException {
            Logger.info("OtaLibrary",
                    "OtaDownloadHandler.exception(). Download received exception :"
                            + spErrorString);

            ConnectivityManager cm = (ConnectivityManager) ctx
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no network the call returns without touching progress or the binding.
            if (!NetworkUtils.isNetWorkConnected(cm)) {
                Logger.info("OtaLibrary",
                        "OtaDownloadHandler.exception(). no network, return false");
                return;
            }
            // The error string is classified by substring: IOException goes to the retry handler,
            // ENOSPC fails with insufficient space, anything else fails as unknown; a null string
            // only clears progress.
            if (spErrorString != null) {
                // handle exceptions
                if (spErrorString.contains("IOException") && ioExceptionHandler != null) {
                    // A retry already pending leaves everything as it is, including the progress
                    // flag.
                    if (ioExceptionHandler.isRetryPending()) {
                        // no op, retry handler is already in retry
                        Logger.error("OtaLibrary",
                                "OtaDownloadHandler.exception(). retry pending, return");

                    } else {
                        // The handler decides on the retry; when it accepts, the client gets a
                        // suspended ERROR_RETRYING status with the current file length.
                        boolean status = ioExceptionHandler.handleException(spErrorString);
                        Logger.debug("OtaLibrary",
                                "BotaDownloadHandler.exception(), retry status " + status);
                        if (status) {
                            // Send update download suspended
                            Descriptor descriptor = sm.getDescription(version);
                            env.getUtilities().sendUpdateDownloadStatusSuspended(
                                    deviceId,
                                    version,
                                    DownloadInfo.DownloadErrorCode.ERROR_RETRYING,
                                    new File(fileName).length(),
                                    size,
                                    descriptor.getContentInfo());
                        }

                        // Progress is cleared whether or not a retry was scheduled, but the
                        // binding is kept, unlike the unknown-exception branch.
                        progress.set(false);
                    }
                } else if (spErrorString.contains("ENOSPC")) {
                    Logger.info("OtaLibrary", "BotaDownloadHandler.exception:"
                            + spErrorString + " " + "failing the download for this exception");

                    // Reason depends on where packages go: location "data" gives STATUS_SPACE, any
                    // other value such as "cache" keeps STATUS_RESOURCES; the message text is the
                    // same either way.
                    DownloadStatus reason = DownloadStatus.STATUS_RESOURCES;
                    // is this for data partition or cache?
                    String downloadLocation = settings.getPackageDownloadLocation();
                    if ("data".equals(downloadLocation)) {
                        reason = DownloadStatus.STATUS_SPACE;
                    }
                    sm.failDownload(version,
                            DownloadInfo.DownloadErrorCode.ERROR_INSUFFICIENT_SPACE,
                            reason, "not enough free space on /data");
                    progress.set(false);
                } else {
                    Logger.info("OtaLibrary",
                            "OtaDownloadHandler.exception(), unknown exception "
                                    + spErrorString
                                    + " "
                                    + "failing the download for this exception");
                    sm.failDownload(version, DownloadInfo.DownloadErrorCode.ERROR_UNKNOWN,
                            DownloadStatus.STATUS_FAIL, "runtimeexception");
                    progress.set(false);
                    unBindwithDownloadService();
                }

            } else {
                progress.set(false);
            }
        }

        @Override
        public void suspended(String id, boolean suspend) throws RemoteException {
            Logger.info("OtaLibrary", "OtaDownloadHandler.suspended()");

            // Reported with ERROR_NONE and the current file length whatever the suspend argument
            // holds, then the handler goes idle and unbinds.
            Descriptor descriptor = sm.getDescription(version);

            env.getUtilities().sendUpdateDownloadStatusSuspended(
                    deviceId,
                    version,
                    DownloadInfo.DownloadErrorCode.ERROR_NONE,
                    new File(fileName).length(),
                    size,
                    descriptor.getContentInfo());

            progress.set(false);
            unBindwithDownloadService();
        }

        @Override
        public void initFailed(String id, String errorDescription) throws RemoteException {
            Logger.info("OtaLibrary", "OtaDownloadHandler.initFailed()");
            // Any service-side initialisation failure becomes an unknown-error failure in the
            // state machine.
            String errStr = errorDescription + " " + "runtimeexception";
            sm.failDownload(version,
                    DownloadInfo.DownloadErrorCode.ERROR_UNKNOWN, DownloadStatus.STATUS_FAIL,
                    errStr);
            progress.set(false);
            unBindwithDownloadService();
        }

        @Override
        public void errorCode(String id, int errorCode, boolean retry) throws RemoteException {
            Logger.info("OtaLibrary",
                    "OtaDownloadHandler.errorCode(). Download received errorCode :"
                            + errorCode);
            // Without retry only progress is cleared, with no failure sent and no unbinding; with
            // retry a suspended ERROR_RETRYING status goes out and progress stays set.
            if (!retry) {
                progress.set(false);
            }  else {
                // Send update download suspended
                Descriptor descriptor = sm.getDescription(version);
                env.getUtilities().sendUpdateDownloadStatusSuspended(
                        deviceId,
                        version,
                        DownloadInfo.DownloadErrorCode.ERROR_RETRYING,
                        new File(fileName).length(),
                        size,
                        descriptor.getContentInfo());
            }
        }

        @Override
        public void dlResponse(String response) throws RemoteException {
        }
    };

    /**
     * Requires mService to be bound and the static fields to be set by downloadUpgrade; it is
     * reached either from onServiceConnected or directly when already bound.
     */
    private void callDownloadRequest() {
        try {
            Logger.debug("OtaLibrary", "callDownloadRequest() " + mConnection);
            // Registering before sending the request makes sure events for this request reach
            // mCallback.
            mService.registerCallback(OTA_DOWNLOAD_ID, mCallback);
            String hostName = getProxyHost(settings.getDownloadDescriptor());
            int port = getProxyPort(settings.getDownloadDescriptor());
            // Account id looked up from the device record kept for the state machine's device.
            String gmailId = env.getDatabase().getDevice(sm.getDeviceId()).getExtraInfo()
                    .getGmailId();
            // Request carries the raw descriptor, network restriction, time, size, target path,
            // proxy, auth scope, account id, and the back-off values and retry limit from the
            // download preference.
            DownloadRequest dr = new DownloadRequest(settings.getDownloadDescriptor(),
                    wifiOnly,
                    time,
                    size,
                    fileName,
                    hostName,
                    port,
                    null,
                    settings.getDownloadAuthScope(),
                    gmailId,
                    settings.getDownloadPreference().getBackOffValues(),
                    settings.getDownloadPreference().getRetryLimit());
            // The service receives the request as a JSON string built from the data object.
            mService.downloadRequest(OTA_DOWNLOAD_ID,
                    DownloadRequestBuilder.toJSONString(dr));
        } catch (Exception e) {
            Logger.error("OtaLibrary", "callDownloadRequest(): Exception" + e);
            progress.set(false);
            unBindwithDownloadService();
            sm.failDownload(version, DownloadInfo.DownloadErrorCode.ERROR_UNKNOWN,
                    DownloadStatus.STATUS_FAIL, "runtimeexception");
        }

    }

    /**
     * Checks the descriptor to see if we got the proxy host from
     * there; if we did we use that host
     * else use the host from the Sync settings
     * 
     * @return http proxy host
     */
    private String getProxyHost(String descriptor) {
        // Example: a descriptor with no host key, or an empty one, makes optString return the null
        // fallback, so the sync-settings host is used; unparsable JSON takes the same fallback
        // through the catch.
        String host = null;
        try {
            JSONObject jsObj = new JSONObject(descriptor);
            host = jsObj.optString(SyncSettings.DOWNLOAD_HTTP_PROXY_HOST.name(),
                    null);
            if (TextUtils.isEmpty(host)) {
                // descriptor doesnot contain a host
                // use the host received from sync param update
                host = settings.getHttpProxyHost();
            }
        } catch (JSONException e) {
            Logger.error("OtaLibrary",
                    "exception while getting host name from descriptor " + e);
            // use the host received from sync param update
            host = settings.getHttpProxyHost();
        }
        Logger.info("OtaLibrary",
                "HttpProxyFromDownloadDescriptor: Sync settings proxy host:" + host);

        return host;
    }

    /**
     * Checks the descriptor to see if we got the proxy port from
     * there. If we did we use that port,
     * else use the port from the Sync settings
     * 
     * @return http proxy port
     */
    private int getProxyPort(String descriptor) {
        int port = 0;
        try {
            JSONObject jsObj = new JSONObject(descriptor);
            // -1 marks a missing or non-numeric port, so a descriptor port of 8080 is used as is
            // while an absent one falls back to sync settings; an explicit -1 in the descriptor
            // falls back too.
            port = jsObj.optInt(SyncSettings.DOWNLOAD_HTTP_PROXY_PORT.name(), -1);
            if (port == -1) {
                // descriptor doesnot contain a port
                // use the port received from sync param update
                port = settings.getHttpProxyPort();
            }
        } catch (JSONException e) {
            Logger.error("OtaLibrary",
                    "exception while getting port from descriptor" + e);
            // use the port received from sync param update
            port = settings.getHttpProxyPort();
        }
        Logger.info("OtaLibrary",
                "HttpProxyFromDownloadDescriptor: Sync settings proxy port:" + port);
        return port;
    }

    /**
     * Synchronized with radioGotDown, so the two never overlap on this instance while they reset
     * the shared static state.
     */
    @Override
    public synchronized void downloadUpgrade(Descriptor desc, DownloadPreference downloadPreference) {
        ContentInfo ci = desc.getContentInfo();

        // Initializing the DownloadHelper to prepare for publishing the update to observers
        _dlHelper = new DownloadHelper(desc.getVersion(),
                FileUtils.getLocalPath(env, settings, desc.getVersion()),
                desc.getContentInfo().getSize());

        // Only WIFI_ONLY restricts the transfer; every other preferred network allows any
        // connection.
        if (downloadPreference.getPreferredNetwork() == NetworkType.WIFI_ONLY) {
            wifiOnly = true;
        } else {
            wifiOnly = false;
        }
        time = desc.getTime();
        size = desc.getContentInfo().getSize();
        fileName = FileUtils.getLocalPath(env, settings, desc.getContentInfo().getVersion());
        version = desc.getVersion();

        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Not on WiFi for a WiFi-only package: the client gets a suspended ERROR_NO_WIFI status
        // with the current file length and nothing is bound, progress stays false and no handlers
        // are installed.
        if (wifiOnly && !NetworkUtils.isWifi(cm)) {
            /*
             * We're in no shape to start a download.
             * Wait until we're in a place that facilitates the download.
             */

            Logger.debug(
                    "OtaLibrary",
                    " WiFi-only package but not on WiFi; we cannot start a "
                    + "new download; startWifiDiscoveryTimer");

            Logger.debug("OtaLibrary", "sending DL suspended response to the client");
            env.getUtilities().sendUpdateDownloadStatusSuspended(deviceId, version,
                    DownloadInfo.DownloadErrorCode.ERROR_NO_WIFI, new File(fileName).length(),
                    size, desc.getContentInfo());
            return;
        }

        // start download of the OTA package
        ioExceptionHandler = new ResetSMToGettingDescriptorExceptionHandler(ctx, version,
                settings, sm, env);
        File file = new File(fileName);

        // create 400 handler
        ResetSMToGettingDescriptor handler = new ResetSMToGettingDescriptor(ctx,
                400,
                "400 Bad Request", version, file,
                false, settings, sm, env);
        errorCodeHandlers.put(400, handler);

        // create 401Handler
        handler = new ResetSMToGettingDescriptor(ctx,
                401,
                "401 Unauthorized", version, file,
                false, settings, sm, env);
        errorCodeHandlers.put(401, handler);

        // create 404 Handler
        handler = new ResetSMToGettingDescriptor(ctx,
                404,
                "404 Not Found", version, file, true, settings, sm,
                env);
        errorCodeHandlers.put(404, handler);

        // create 403 Handler
        handler = new ResetSMToGettingDescriptor(ctx,
                403,
                "403 Forbidden", version, file,
                false, settings, sm, env);
        errorCodeHandlers.put(403, handler);

        // Create 416 handler
        handler = new ResetSMToGettingDescriptor(ctx,
                416,
                "416 Requested Range Not Satisfiable", version, file, true, settings, sm,
                env);

        errorCodeHandlers.put(416, handler);

        // create 410 Handler
        handler = new ResetSMToGettingDescriptor(ctx,
                410,
                "410 Gone", version, file,
                true, settings, sm, env);

        errorCodeHandlers.put(410, handler);

        // create 412 Handler
        handler = new ResetSMToGettingDescriptor(ctx,
                412,
                "412 Precondition failed", version, file,
                true, settings, sm, env);

        errorCodeHandlers.put(412, handler);

        Logger.debug("OtaLibrary", "OTAUpgradeSource.downloadUpgrade: Version "
                + desc.getVersion() + " a file of size " + ci.getSize());

        // Set before the request is issued, possibly before the service connects, so isBusy
        // reports true while the binding is pending.
        progress.set(true);

        // On the first download the request is sent asynchronously from onServiceConnected; while
        // a binding is live it is sent straight away.
        if (mService == null) {

            // bind to download service
            mConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                        IBinder service) {
                    // This is called when the connection with the
                    // service has been established, giving us the service object
                    // we can use to interact with the service.

                    Logger.debug("OtaLibrary",
                            "onServiceConnected() " + service);
                    // Converts the binder to the service interface; the request is only sent when
                    // that succeeds.
                    mService = IDownloadService.Stub.asInterface(service);
                    if (mService != null) {
                        callDownloadRequest();
                    }

                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // This is called when the connection with the
                    // service has been unexpectedly disconnected
                    // process crash/kill
                    try {
                        // The callback is unregistered and mService nulled, so the next
                        // downloadUpgrade binds again with a new connection.
                        if (mService != null) {
                            mService.unregisterCallback(OTA_DOWNLOAD_ID);
                        }
                        Logger.debug(
                                "OtaLibrary",
                                "onServiceDisconnected(): Unregistered for remote service callbacks");
                    } catch (RemoteException e) {
                        Logger.error(
                                "OtaLibrary",
                                "onServiceDisconnected(): Error un-registering our callback with dl service: "
                                        + e);
                    }
                    progress.set(false);
                    mService = null;

                }

            };
            Logger.info("OtaLibrary", "mConnection in transferupgrade: "
                    + mConnection);

            // BIND_AUTO_CREATE starts the service if it is not already running.
            ctx.bindService(new Intent(ctx, DownloadService.class),
                    mConnection, Context.BIND_AUTO_CREATE);
        } else {
            callDownloadRequest();
        }

        // Sends an initial progress status right away; if callDownloadRequest already failed
        // synchronously, progress is false and nothing is sent.
        if (progress.get()) {
            env.getUtilities().sendUpdateDownloadStatusProgress(deviceId, _dlHelper.version(),
                    _dlHelper.size(), _dlHelper.expected(), fileName);
        }

    }

    /**
     * Returns true only when verifyPackage returns without throwing; any exception is logged and
     * yields false.
     */
    private boolean verifyFile(String targetFile) {
        boolean result = false;
        try {
            env.getUtilities().verifyPackage(new File(targetFile));
            Logger.info("OtaLibrary",
                    "OtaDownloadHandler.verifyFile, verification of update package successful");
            result = true;
        } catch (Exception e) {
            Logger.error("OtaLibrary",
                    "OtaDownloadHandler.verifyFile failed: " + e);
            result = false;
        }
        return result;
    }

    @Override
    public synchronized void radioGotDown() {
        unBindwithDownloadService();
        progress.set(false);
        // Only downloads from the upgrade repository whose file is still short are reported: 40 MB
        // on disk of 100 MB sends ERROR_NO_NETWORK with 40 MB of 100 MB, while a complete file
        // sends nothing.
        Descriptor desc = sm.getDescription(version);
        if (desc != null && desc.getRepository().equals(UpgradeSourceType.upgrade.toString())) {
            long localFileSize = new File(fileName).length();
            if (localFileSize < desc.getContentInfo().getSize()) {
                Logger.debug("OtaLibrary",
                        "In BotaDownloadHandler.radioGotDown, sending suspended intent "
                                + "to client");
                env.getUtilities().sendUpdateDownloadStatusSuspended(
                        deviceId,
                        desc.getVersion(),
                        DownloadInfo.DownloadErrorCode.ERROR_NO_NETWORK,
                        new File(fileName).length(),
                        desc.getContentInfo().getSize(),
                        desc.getContentInfo());
            }
        }
    }

    @Override
    public boolean isBusy() {
        Logger.info("OtaLibrary", "Current download status:" + progress);
        // Reflects the request state only; it does not query the service.
        return progress.get();
    }

    @Override
    public void close() {
        Logger.info("OtaLibrary",
                "OtaDownloadHandler.close, with current dl status : " + progress);
        progress.set(false);
        unBindwithDownloadService();
    }

    /**
     * A positive stored time means a discovery timer is registered, so it is cleared and
     * unregistered together.
     */
    private void cleanWifiDiscoveryTimer() {
        if (this.settings.getWiFiDiscoverTime() > 0) {
            this.settings.removeWiFiDiscoverTime();
            env.getUtilities().unRegisterWithWiFiDiscoveryManager();
        }
    }

    private void startWifiDiscoveryTimer() {
        // A negative stored time means no timer is running; the default is in seconds, so a
        // default of 600 sets a deadline 600000 ms from now.
        if (this.settings.getWiFiDiscoverTime() < 0) {
            long wifiDisTime = System.currentTimeMillis() + this.settings.getDefaultWiFiDiscoverTime()
                    * 1000;
            this.settings.setWiFiDiscoverTime(wifiDisTime);
            env.getUtilities().registerWithWiFiDiscoveryManager(
                    this.settings.getDefaultWiFiDiscoverTime());
        }
    }

    private boolean isWifiOnly(Descriptor desc) {
        return desc.getContentInfo().isWifiOnly();
    }

    /**
     * Both references must be set for anything to happen; the callback is unregistered before
     * unbinding, and both fields are nulled even when those calls throw, so repeated calls do
     * nothing and the next download binds again.
     */
    private void unBindwithDownloadService() {

        Logger.info("OtaLibrary",
                "OtaDownloadHandler.unBindwithDownloadService, with mService:" + mService
                        + " and mConnection: " + mConnection);
        if (mService != null && mConnection != null) {
            try {
                mService.unregisterCallback(OTA_DOWNLOAD_ID);
                ctx.unbindService(mConnection);
            } catch (Exception e) {
                Logger.info("OtaLibrary",
                        "OtaDownloadHandler.unBindwithDownloadService, exception " + e);
            }
            mService = null;
            mConnection = null;
        }
    }
}
