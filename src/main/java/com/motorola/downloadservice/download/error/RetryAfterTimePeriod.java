/*
 * Handler that allows retries for its error code until a count kept by each instance runs out.
 */
package com.motorola.downloadservice.download.error;

import com.motorola.downloadservice.utils.DownloadServiceLogger;

import org.apache.http.HttpResponse;

public class RetryAfterTimePeriod extends HttpErrorCodeHandler {
    public static final int MAX_RETRY_COUNT = 27;
    /**
     * Counts calls over the instance's whole lifetime and is never reset.
     */
    private int retryCount = 0;

    public RetryAfterTimePeriod(int errCode, String reasonPhrase) {
        super(errCode, reasonPhrase);
    }

    @Override
    public boolean shouldRetry(HttpResponse httpResponse) {
        retryCount++;

        // Calls 1 to 27 return true; the 28th throws a RuntimeException instead of returning
        // false.
        if (retryCount > MAX_RETRY_COUNT) {
            DownloadServiceLogger.i("DownloadLibraryService", "RetryAfterTimePeriod.shouldRetry(): Max Retry count reached");
            throw new RuntimeException("RetryAfterTimePeriod.shouldRetry(): Max Retry count reached");
        }
        return true;
    }
}
