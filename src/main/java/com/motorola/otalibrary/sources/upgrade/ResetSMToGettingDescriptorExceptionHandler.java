/*
 * After each download exception, decides whether to retry by re-requesting the download descriptor
 * or to fail the download through the state machine. The retry count lives in OtaSettingsUtil, and
 * each call increments it before comparing it with the download preference's limit. The delay
 * comes from that preference's backoff values. The scheduled task clears the pending flag and
 * sends the get-descriptor request for this handler's version and the state machine's device id.
 */
package com.motorola.otalibrary.sources.upgrade;

import android.content.Context;

import com.motorola.cds.cdsservice.utils.BackoffValueProvider;
import com.motorola.cds.cdsservice.utils.IncrementalBackoffValueProvider;
import com.motorola.otalibrary.StateMachineHandler;
import com.motorola.otalibrary.env.ApplicationEnv;
import com.motorola.otalibrary.settings.OtaSettingsUtil;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.utils.Logger;
import com.motorola.otalibrary.utils.OtaLibraryConstants;
import com.motorola.otalibrary.utils.OtaLibraryUtils;

/**
 * Schedules a new download descriptor request with backoff after a download exception, until the
 * exception retries reach the retry limit of the download preference; then the download fails.
 */
public class ResetSMToGettingDescriptorExceptionHandler {
    /**
     * Static, so the pending flag is shared by every instance rather than kept per version.
     */
    private static boolean mRetryPending = false;
    private final Context ctx;
    private final String version;
    private final OtaSettingsUtil settings;
    private final StateMachineHandler sm;
    private final ApplicationEnv mEnv;

    public ResetSMToGettingDescriptorExceptionHandler(Context ctx, String version,
            OtaSettingsUtil settings, StateMachineHandler sm, ApplicationEnv env) {
        this.ctx = ctx;
        this.version = version;
        this.settings = settings;
        this.sm = sm;
        mEnv = env;
    }

    public boolean isRetryPending() {
        return mRetryPending;
    }

    /**
     * Returns true when a descriptor request has been scheduled, false after the download has been
     * failed. The n-th retry waits the n-th backoff value.
     */
    public boolean handleException(final String spErrorString) {
        settings.incrementExceptionDownloadRetries();
        int retryCount = settings.getExceptionDownloadRetries();
        int maxRetryCount = settings.getDownloadPreference().getRetryLimit();
        // The count is incremented before the check. With a limit of 3, the first three exceptions
        // schedule retries and the fourth fails the download.
        if (retryCount > maxRetryCount) {
            mRetryPending = false;
            String msg = "ResetSMToGettingDescriptorExceptionHandler.handleException: Aborting the OTA process as the exception retries have maxed out, retryCount : "
                    + retryCount + " maxRetryCount: " + maxRetryCount + " " + spErrorString + " runtimeexception";
            Logger.debug("OtaLibrary", msg);
            sm.failDownload(version, DownloadInfo.DownloadErrorCode.ERROR_RETRIES_EXHAUSTED,
                    OtaLibraryConstants.DownloadStatus.STATUS_FAIL, msg);
            return false;
        }
        // A fresh provider is built on every call, and the loop discards the first retryCount
        // minus one values it yields. retryCount is at least 1 here, so retryInterval is always
        // replaced.
        BackoffValueProvider timeOutProvider =
                new IncrementalBackoffValueProvider(settings.getDownloadPreference().getBackOffValues());
        long retryInterval = 0;
        for (int i = 0; i < retryCount; i++) {
            retryInterval = timeOutProvider.getNextTimeoutValue();
        }
        // Set before scheduling, so isRetryPending reports true from now until the task runs.
        mRetryPending = true;
        mEnv.getUtilities().schedule(new Runnable() {
            public void run() {
                mRetryPending = false;
                OtaLibraryUtils.sendGetDescriptor(ctx, sm.getDeviceId(), version,
                        "encountered " + spErrorString + " go and fetch new download url");
            }
        }, retryInterval, timeOutProvider.getTimeUnit());
        Logger.debug("OtaLibrary", "exception retry. RetryCount = " + retryCount
                + " RetryInterval= " + retryInterval);
        return true;
    }
}
