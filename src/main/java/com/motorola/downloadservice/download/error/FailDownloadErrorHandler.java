/*
 * Error code handler whose shouldRetry always returns false, so no response it handles is retried.
 */
package com.motorola.downloadservice.download.error;

import org.apache.http.HttpResponse;

public class FailDownloadErrorHandler extends HttpErrorCodeHandler {

    public FailDownloadErrorHandler() {
        super(-1, "") ;
    }

    @Override
    public boolean shouldRetry(HttpResponse httpResponse) {
        return false;
    }
}
