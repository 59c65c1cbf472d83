/*
 * Gets successes from Volley delivery and failures after WebService stops retrying.
 */
package com.motorola.cds.cdsservice;

import com.motorola.cds.cdsservice.webdataobjects.WebResponse;

/**
 * Receives the reply of one WebService call, once.
 */
public interface ResponseHandler {
    void handleResponse(WebResponse response);
}
