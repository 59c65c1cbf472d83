/*
 * Handles a download error by optionally deleting the partial file, counting the retry in
 * settings, and then either scheduling a descriptor re-fetch after a backoff delay or failing the
 * download. The repeated error tracking and mRetryPending are static, so they are shared by every
 * instance. A fresh instance is built per error, but the limit is read from the download
 * preference each time.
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

import java.io.File;

/**
 * Schedules a new download descriptor request with backoff after a 4xx download error,
 * until the overall or the repeated error code retry limit is reached.
 */
public class ResetSMToGettingDescriptor {
    /**
     * Error code seen when the retry counter was 1, kept across instances so the same code
     * recurring after a reset can be counted.
     */
    private static int repeatedErrorCode;
    private static int repeatedErrorCodeRetryCount;
    private final ApplicationEnv mEnv;
    private int maxRetryCount;
    private final Context ctx;
    private final String version;
    private final File downloadFile;
    private final boolean deleteFile;
    private final OtaSettingsUtil settings;
    private final StateMachineHandler sm;

    /**
     * True from scheduling until the scheduled runnable starts, and reset on abort; any instance
     * reads the same value.
     */
    public static boolean mRetryPending = false;

    public ResetSMToGettingDescriptor(Context ctx, int errorCode, String errorTitle, String version, File downloadFile, boolean delete,
                                      OtaSettingsUtil settings, StateMachineHandler sm, ApplicationEnv env) {
        this.ctx = ctx;
        this.version = version;
        this.downloadFile = downloadFile;
        this.deleteFile = delete;
        this.settings = settings;
        this.sm = sm;
        mEnv = env;
        // Read once at construction; it is the limit for both the overall and the per-code counts.
        this.maxRetryCount = settings.getDownloadPreference().getRetryLimit();
    }


    public boolean shouldRetry(final int errorCode) {

        boolean retried = true;
        String msgRetries;

        if (deleteFile) {
            downloadFile.delete();
        }

        // Incremented before it is read, so retryCount below already includes this attempt.
        settings.incrementDownloadRetries();
        long retryInterval = 0;

        int retryCount = settings.getDownloadRetries();
        //1st time after doing retry if the error is repeated again, then enabling the repeat error code max
        // limit checking.
        if (retryCount == 1) {
            // Only evaluated when retryCount is 1: the same code as last time adds one to its
            // count, and a new code replaces it with a count of 1.
            if (repeatedErrorCode == errorCode) {
                repeatedErrorCodeRetryCount += 1;
                Logger.debug("OtaLibrary", "error code " + repeatedErrorCode +
                        " got repeated after some progress in download after retry, count: " + repeatedErrorCodeRetryCount);
            } else {
                repeatedErrorCode = errorCode;
                repeatedErrorCodeRetryCount = retryCount;
            }
        }
        //making sure that the overall retry count is not exceeding max and
        // also the repeat count for the errorcode is not maxed out too
        if ((retryCount <= maxRetryCount) && (repeatedErrorCodeRetryCount <= maxRetryCount)) {
            final BackoffValueProvider timeOutProvider =
                    new IncrementalBackoffValueProvider(settings.getDownloadPreference().getBackOffValues());
            // Calling getNextTimeoutValue retryCount times makes the delay the retryCount-th
            // backoff value; for example, the third retry waits for the third value.
            for (int i = 0; i < retryCount; i++) {
                retryInterval = timeOutProvider.getNextTimeoutValue();
            }
            // Set before scheduling, so isRetryPending reports true while the delay runs.
            mRetryPending = true;
            mEnv.getUtilities().schedule(
                    new Runnable() {
                        public void run() {
                            mRetryPending = false;
                            // The error code becomes the descriptor reason sent with the next
                            // descriptor request; for example, 404 becomes "404".
                            settings.setDescriptorReason(errorCode+"");
                            OtaLibraryUtils.sendGetDescriptor(
                                    ctx,
                                    sm.getDeviceId(),
                                    version,
                                    "encountered errorcode "
                                            + errorCode
                                            + " go and fetch new download url");

                        }
                    }, retryInterval, timeOutProvider.getTimeUnit());


            Logger.debug("OtaLibrary"
                    , "4xx retry. RetryCount = " + retryCount
                            + " RetryInterval= " + retryInterval);
        } else {
            // For example, with a limit of 3, a fourth retry (or a code repeated beyond 3) fails
            // the download with ERROR_RETRIES_EXHAUSTED and clears the repeated error tracking.
            retried = false;
            msgRetries = "ResetSMToGettingDescriptor.handleException: Aborting the OTA process as the 4xx retries have maxed out , retryCount : "
                    + retryCount + " repeatedErrorCodeRetryCount :" + repeatedErrorCodeRetryCount + " maxRetryCount: " + maxRetryCount + " runtimeexception";
            Logger.debug("OtaLibrary", msgRetries);
            mRetryPending = false;
            sm.failDownload(version, DownloadInfo.DownloadErrorCode.ERROR_RETRIES_EXHAUSTED,
                    OtaLibraryConstants.DownloadStatus.STATUS_FAIL, msgRetries);
            resetRepeatErrorCode();
        }
        return retried;
    }



    /**
    * Resets the repeated error code tracking.
    */
    public static void resetRepeatErrorCode() {
        repeatedErrorCodeRetryCount = 0;
        repeatedErrorCode = 0;

    }

    /**
     * Reads the static flag, so it reflects retries scheduled by any instance.
     */
    public boolean isRetryPending() {
        Logger.info("OtaLibrary", "4xx retry pending flag status : " + mRetryPending);
        return mRetryPending;
    }
}
