/*
 * Decides whether a web response should be retried: true only for a non-null response with HTTP
 * 401, false for null and every other status.
 */
package com.motorola.otalibrary.sources.upgrade;

import com.motorola.cds.cdsservice.RetryHandler;
import com.motorola.cds.cdsservice.webdataobjects.WebResponse;

import java.net.HttpURLConnection;

public class otaWebServiceRetryHandler implements RetryHandler {
    @Override
    public boolean retryRequest(final WebResponse webResponse) {
        //retry only on an authentication challenge from the server
        if (webResponse != null && HttpURLConnection.HTTP_UNAUTHORIZED == webResponse.getStatusCode()) {
            return true;
        } else {
            return false;
        }
    }
}
