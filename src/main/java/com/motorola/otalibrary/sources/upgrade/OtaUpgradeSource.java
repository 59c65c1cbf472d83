/*
 * Runs the two web service exchanges of an upgrade: an update check, whose result goes to the
 * state machine through checkForUpdateResult, and a download descriptor request, whose result goes
 * through onGetDescriptorResult. A check answered with HTTP 401 and a scope header stores the
 * response headers and scopes in settings, fetches an auth token, then calls checkForUpdate again,
 * which attaches the stored headers and token once and clears them. The progress flag is set once
 * a descriptor request is issued and cleared when its response arrives, so a second request in
 * between is dropped.
 */
package com.motorola.otalibrary.sources.upgrade;

import android.text.TextUtils;

import com.motorola.cds.cdsservice.ResponseHandler;
import com.motorola.cds.cdsservice.UrlConstructor.CheckUrlConstructor;
import com.motorola.cds.cdsservice.UrlConstructor.ResourcesUrlConstructor;
import com.motorola.cds.cdsservice.WebService;
import com.motorola.cds.cdsservice.requestdataobjects.CheckRequest;
import com.motorola.cds.cdsservice.requestdataobjects.ResourcesRequest;
import com.motorola.cds.cdsservice.requestdataobjects.UrlRequest;
import com.motorola.cds.cdsservice.responsedataobjects.ContentResources;
import com.motorola.cds.cdsservice.responsedataobjects.builders.ContentResourcesBuilder;
import com.motorola.cds.cdsservice.responsedataobjects.builders.HashMapBuilder;
import com.motorola.cds.cdsservice.utils.CDSUtils;
import com.motorola.cds.cdsservice.webdataobjects.WebRequest;
import com.motorola.cds.cdsservice.webdataobjects.WebRequestPayload;
import com.motorola.cds.cdsservice.webdataobjects.WebRequestPayloadType;
import com.motorola.cds.cdsservice.webdataobjects.WebResponse;
import com.motorola.otalibrary.StateMachineHandler;
import com.motorola.otalibrary.env.ApplicationEnv;
import com.motorola.otalibrary.env.AuthTokenRetrieveTask;
import com.motorola.otalibrary.env.OtaLibraryService;
import com.motorola.otalibrary.settings.OtaSettingsUtil;
import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.CheckResponse.CheckErrorCode;
import com.motorola.otalibrary.shared.CheckResponse.ContentStatus;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DownloadInfo.DownloadErrorCode;
import com.motorola.otalibrary.sources.UpgradeSource;
import com.motorola.otalibrary.sources.UpgradeSourceType;
import com.motorola.otalibrary.utils.Logger;
import com.motorola.otalibrary.utils.OtaLibraryConstants.DownloadStatus;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class OtaUpgradeSource extends UpgradeSource {

    /**
     * Receives every check and descriptor result; its busy state and device id also steer the
     * handling of check responses.
     */
    final StateMachineHandler _sm;
    /**
     * True from the moment a descriptor request is issued until handleResouresWSResponse runs.
     */
    private AtomicBoolean progress;
    private final ApplicationEnv env;
    private final OtaSettingsUtil settings;

    public OtaUpgradeSource(StateMachineHandler sm, ApplicationEnv env,
            OtaSettingsUtil settings) {
        super(UpgradeSourceType.upgrade);
        _sm = sm;
        this.env = env;
        this.settings = settings;
        progress = new AtomicBoolean(false);
    }

    @Override
    public OtaDownloadHandler getDownloadHandler(String deviceId) {
        // Builds a new handler on each call; nothing is cached here.
        return new OtaDownloadHandler(OtaLibraryService.getInstance(), deviceId, _sm, env,
                settings);

    }

    @Override
    public void checkForUpdate(String deviceId, final CheckReason checkReason) {
        final String reason = checkReason.value();

        ApplicationEnv.Database.Device device = env.getDatabase().getDevice(deviceId);
        if (device == null) {
            Logger.error("OtaLibrary",
                    "OtaUpgradeSource.checkForUpdate - deviceId " + deviceId + "not found");
            return;
        }
        // Stays null, so the check goes without extra headers, unless a previous 401 challenge
        // stored both a token and server headers.
        Map<String, String> headers = null;

        // Both values must be non-empty, and both are cleared at once, so they go with exactly one
        // check; a later check goes without them unless another challenge stores new ones.
        if (!TextUtils.isEmpty(settings.getAuthToken()) && !TextUtils.isEmpty(settings.getServerHeaders())) {
            headers = HashMapBuilder.from(settings.getServerHeaders());
            headers.put("auth-token", settings.getAuthToken());
            settings.clearAuthToken();
            settings.clearServerHeaders();
        }

        UrlRequest urlRequest = new UrlRequest(settings.getMasterCloud(),
                settings.getCheckForUpgradeUrl(), device.getCdsContext(), device.getCdsContextKey(),
                settings.getCheckForUpgradeHttpSecure(), null);

        CheckRequest checkRequest = new CheckRequest(device.getId(), 0, device.getDeviceInfo(),
                device.getExtraInfo(), null, reason, device.getIdType());
        //the user check has always 1 as the max number of retries
        WebRequest checkWebRequest = new WebRequest(CheckUrlConstructor.constructUrl(urlRequest),
                checkReason == CheckReason.USER ? 1 : settings.getCheckForUpgradeHttpRetries(),
                settings.getCheckForUpgradeHttpMethod(), headers, new WebRequestPayload(
                WebRequestPayloadType.string, checkRequest.toJson()),
                settings.getCdsHttpProxyHost(), settings.getCdsHttpProxyPort());

        ResponseHandler handler = new ResponseHandler() {
            @Override
            public void handleResponse(WebResponse resp) {
                handleCheckWSResponse(resp, checkReason);
            }
        };

        // A USER check gets one attempt and no retry handler; every other reason passes
        // otaWebServiceRetryHandler, which asks WebService to repeat the request on a 401.
        if (checkReason == CheckReason.USER) {
            WebService
                    .call(OtaLibraryService.getInstance(), checkWebRequest, handler, null);
        } else {
            WebService.call(OtaLibraryService.getInstance(), checkWebRequest, handler,
                    new otaWebServiceRetryHandler(), null);
        }


    }

    /**
     * Starts from CONTENT_AVAILABLE with ERROR_NONE, which is what a 200 from an idle state
     * machine reports; each branch below overrides these values for its case.
     */
    private void handleCheckWSResponse(WebResponse resp, final CheckReason checkReason) {
        ContentStatus contentStatus = ContentStatus.CONTENT_AVAILABLE;
        CheckErrorCode errorCode = CheckErrorCode.ERROR_NONE;
            // A null response is reported as a failed internal check with no payload.
            if (resp == null) {
                contentStatus = ContentStatus.CONTENT_CHECK_FAILED;
                errorCode = CheckErrorCode.ERROR_INTERNAL;
                _sm.checkForUpdateResult(contentStatus, errorCode, checkReason, null);
            } else if (_sm.isBusy()) {
                Logger.debug("OtaLibrary",
                        "OtaUpgradeSource.handleCheckWSResponse: StateMachine is busy");
                contentStatus = ContentStatus.CONTENT_UPDATE_IN_PROGRESS;
                errorCode = CheckErrorCode.ERROR_INTERNAL;
                _sm.checkForUpdateResult(contentStatus, errorCode, checkReason, null);

            } else {
                Logger.debug("OtaLibrary", String.format(
                        "OTAUpgradeSource.handleCheckWSResponse - check_for_update : %s : %s ",
                        resp.getStatusCode(), checkReason));
                // Status 0 (no connection) becomes ERROR_NETWORK; a 401 that carries the scope
                // header enters the token flow; a 401 without it, and any other code, stays
                // ERROR_INTERNAL.
                if (HttpURLConnection.HTTP_OK != resp.getStatusCode()) {
                    Logger.error("OtaLibrary",
                            "OTAUpgradeSource.handleCheckWSResponse - received http error from server");
                    contentStatus = ContentStatus.CONTENT_CHECK_FAILED;
                    errorCode = CheckErrorCode.ERROR_INTERNAL;
                    if (resp.getStatusCode() == 0) {
                        errorCode = CheckErrorCode.ERROR_NETWORK;
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == resp.getStatusCode()) {
                        Map<String, String> respHeaders = resp.getHeaders();
                        Logger.info("OtaLibrary",
                                "OTAUpgradeSource.handleCheckWSResponse: received authentication challenge from server");
                        if (respHeaders != null && respHeaders.get("x-moto-google-endpoint-scope") != null) {
                            // The busy state is checked again here; if busy, only the content
                            // status changes, and errorCode stays ERROR_INTERNAL.
                            if (_sm.isBusy()) {
                                Logger.info("OtaLibrary",
                                        "client state machine is busy" +
                                                "  so just ignore any new check reponse " +
                                                "(posting no upgrades found at this time back)");
                                contentStatus = ContentStatus.CONTENT_UPDATE_IN_PROGRESS;
                            } else {
                                String scope = respHeaders.get("x-moto-google-endpoint-scope");
                                String downloadScope = respHeaders.get("x-moto-gcs-endpoint-scope");
                                String domain = respHeaders.get("x-moto-google_email_domains");
                                // The whole response header map is stored as JSON, and
                                // checkForUpdate later sends it back as the request headers,
                                // together with the token.
                                settings.setServerHeaders(HashMapBuilder.toJSONString(respHeaders));
                                settings.setAuthScope(scope);
                                settings.setDownloadAuthScope(downloadScope);
                                // Looks the device up by the state machine's device id, not by the
                                // id that was passed to checkForUpdate.
                                ApplicationEnv.Database.Device dev = env.getDatabase().getDevice(_sm.getDeviceId());
                                String userName = dev.getExtraInfo().getGmailId();
                                Logger.debug("OtaLibrary", "gmail Id is = " + userName);
                                // On success the check has already been repeated with the token,
                                // so returning here means no result is posted for this response;
                                // an empty gmail id or a failed token fetch gives
                                // ERROR_AUTH_NEEDED.
                                if (!TextUtils.isEmpty(userName) && proceedWithAuthToken(userName, checkReason)) {
                                    Logger.debug("OtaLibrary",
                                            "authentication is successful and will be retried");
                                    return;
                                } else {
                                    errorCode = CheckErrorCode.ERROR_AUTH_NEEDED;
                                }
                            }
                        }
                    }
                }

                // Any error while the state machine is idle drops both stored scopes, so a scope
                // from this challenge does not carry over; for example, a 401 whose token fetch
                // fails ends with ERROR_AUTH_NEEDED and no scopes left.
                if ((errorCode != CheckErrorCode.ERROR_NONE) && (!_sm.isBusy())) {
                    settings.clearAuthScope();
                    settings.clearDownloadAuthScope();
                }
                // The payload is passed through even when the check failed.
                _sm.checkForUpdateResult(contentStatus, errorCode, checkReason, resp.getPayload());
            }

    }

    @Override
    public void checkForDownloadDescriptor(String version, String deviceId) {
        // Final copies, captured by the anonymous response handler.
        final String versionString = version;
        final String deviceIdString = deviceId;

        // Without a stored descriptor and its ContentInfo for this version, the download is failed
        // before any request goes out.
        ApplicationEnv.Database.Descriptor descriptor = env.getDatabase().getDescription(version);
        if (descriptor == null || descriptor.getContentInfo() == null) {
            Logger.error("OtaLibrary",
                    "OTAUpgradeSource.checkForDownloadDescriptor - could not find ContentInfo");
            _sm.failDownload(version,
                    DownloadErrorCode.ERROR_INVALID_DOWNLOAD_DESCRIPTOR,
                    DownloadStatus.STATUS_FAIL,
                    "OtaUpgradeSource.checkForDownloadDescriptor: could not find ContentInfo");
            return;
        }

        // A request already in flight makes this call return with only a log line, and the state
        // machine gets no result for it.
        if (progress.get() == true) {
            Logger.info("OtaLibrary",
                    "OTAUpgradeSource.checkForDownloadDescriptor - already sent request and waiting for " +
                            "response .. so return from here");
            return;
        }

        ApplicationEnv.Database.Device device = env.getDatabase().getDevice(deviceId);
        if (device == null) {
            // A missing device also returns with only a log line, unlike the missing descriptor
            // above.
            Logger.error("OtaLibrary",
                    "OTAUpgradeSource.checkForDownloadDescriptor - device does not exist");
            return;
        }

        // Unlike the check URL, this one also carries the device tracking id.
        UrlRequest urlRequest = new UrlRequest(settings.getMasterCloud(),
                settings.getDownloadDescriptorUrl(), device.getCdsContext(),
                device.getCdsContextKey(), device.getTrackingId(),
                settings.getDownloadDescriptorHttpSecure(), null);

        // The reason comes from settings; ResetSMToGettingDescriptor sets it to the failing
        // download error code before it schedules a new descriptor fetch.
        ResourcesRequest resourcesRequest = new ResourcesRequest(deviceId,
                device.getContentTimestamp(), device.getDeviceInfo(), device.getExtraInfo(),
                null, device.getIdType(), device.getReportingTags(),
                settings.getDescriptorReason());

        WebRequest webRequest = new WebRequest(
                ResourcesUrlConstructor.constructUrl(urlRequest),
                settings.getDownloadDescriptorHttpRetries(),
                settings.getDownloadDescriptorHttpMethod(),
                null, new WebRequestPayload(WebRequestPayloadType.string,
                resourcesRequest.toJson()), settings.getCdsHttpProxyHost(),
                settings.getCdsHttpProxyPort());

        ResponseHandler handler = new ResponseHandler() {
            @Override
            public void handleResponse(WebResponse resp) {
                handleResouresWSResponse(resp, deviceIdString, versionString);
            }
        };

        // Descriptor requests always use the retry handler, so a 401 is repeated up to the
        // configured retry count.
        WebService.call(OtaLibraryService.getInstance(), webRequest,
                handler, new otaWebServiceRetryHandler(), null);
        // Marks the request as in flight, which makes later calls return at the progress check
        // until the response arrives.
        progress.set(true);
    }

    private void handleResouresWSResponse(WebResponse resp, String deviceId, String version) {
        // Cleared first, so every outcome below allows the next descriptor request.
        progress.set(false);
        if (resp == null) {
            Logger.error("OtaLibrary",
                    "OTAUpgradeSource.handleResouresWSResponse - got null response for dd request from cds lib");
            _sm.onGetDescriptorResult(version,
                    DownloadErrorCode.ERROR_INVALID_DOWNLOAD_DESCRIPTOR,
                    DownloadStatus.STATUS_FAIL,
                    "got null response for dd request", "");
        } else if (resp.getStatusCode() == 0) {
            // With no connection, no descriptor result is posted; the download is reported
            // suspended with ERROR_NO_NETWORK, 0 bytes sent out of the content size.
            Logger.error("OtaLibrary",
                    "OTAUpgradeSource.handleResouresWSResponse - no connection response for dd request from cds lib");
            ContentInfo contentInfo = _sm.getDescription(version).getContentInfo();
            long savedBytes = contentInfo.getSize();
            long sent = 0;
            env.getUtilities().sendUpdateDownloadStatusSuspended(deviceId, version,
                    DownloadErrorCode.ERROR_NO_NETWORK, sent, savedBytes, contentInfo);
        } else if (HttpURLConnection.HTTP_OK != resp.getStatusCode()) {
            Logger.error("OtaLibrary",
                    "OTAUpgradeSource.handleResouresWSResponse - got error response for download descriptor request from cds lib");
            // The message quotes the configured retry count; with 3 retries it ends in "after
            // retry count 3".
            String errorString = "giving the descriptor request after retry count " + settings.getDownloadDescriptorHttpRetries();
            _sm.onGetDescriptorResult(version, DownloadErrorCode.ERROR_SERVER_UNAVAILABLE,
                    DownloadStatus.STATUS_FAIL,  errorString, "");
        } else {
            // The payload is converted from a JSON array to an object before parsing, and a null
            // result means it could not be parsed.
            ContentResources res = ContentResourcesBuilder.from(
                    CDSUtils.convertJsonArraytoJsonObject(resp.getPayload()));
            if (res == null) {
                Logger.error("OtaLibrary",
                        "OTAUpgradeSource.handleResouresWSResponse - error parsing download descriptor response");
                _sm.onGetDescriptorResult(version,
                        DownloadErrorCode.ERROR_INVALID_DOWNLOAD_DESCRIPTOR,
                        DownloadStatus.STATUS_FAIL,  "", "");
            } else {
                // Both branches report ERROR_NONE with STATUS_OK; only a proceed response passes
                // the descriptor, re-serialized to JSON, as the last argument, while the other
                // passes an empty string.
                if (!res.getProceed()) {
                    Logger.error("OtaLibrary",
                            "OTAUpgradeSource.handleResouresWSResponse - error do not proceed");
                    _sm.onGetDescriptorResult(version,
                            DownloadErrorCode.ERROR_NONE,
                            DownloadStatus.STATUS_OK, "", "");
                } else {
                    Logger.info("OtaLibrary",
                            "OTAUpgradeSource.handleResouresWSResponse - proceed to sendDownloadNotification" +
                                    " deviceid=" + deviceId + " version=" + version);
                    String ddresp = ContentResourcesBuilder.toJSONString(res);
                    _sm.onGetDescriptorResult(version,
                            DownloadErrorCode.ERROR_NONE,
                            DownloadStatus.STATUS_OK, "", ddresp);
                }
            }
        }
    }

    /**
     * Retrieves an auth token for the given account and, on success, repeats the update check.
     *
     * @return true if the check was repeated with a new token
     */
    private boolean proceedWithAuthToken(String name, CheckReason reason) {
        String authToken = null;
        try {
            AuthTokenRetrieveTask retrieveTask = new AuthTokenRetrieveTask();
            // get() blocks the calling thread until the task finishes; any exception leaves the
            // token null, so the method returns false.
            authToken = retrieveTask.execute(name, settings.getAuthScope()).get();
        } catch (Exception e) {
            Logger.info("OtaLibrary",
                    "Exception in retreiving token: " + e);
        }

        boolean retried = false;
        if (authToken != null) {
            Logger.debug("OtaLibrary",
                    "retrieve token successful, save it in settings");
            settings.setAuthToken(authToken);
            // This repeated check finds the token and server headers in settings and sends them,
            // and its response runs through handleCheckWSResponse again, so another 401 starts the
            // same flow.
            checkForUpdate(_sm.getDeviceId(), reason);
            retried = true;
        }

        return retried;
    }
}
