/*
 * Returning true resends at once, but only while attempts stay below the WebRequest's retries
 * count.
 */
package com.motorola.cds.cdsservice;

import com.motorola.cds.cdsservice.webdataobjects.WebResponse;

/**
 * Asked by WebService after a failed reply whether the request should be sent again.
 */
public interface RetryHandler {
    boolean retryRequest(WebResponse response);
}
