/*
 * Built by WebService's toWebResponse for both success and error replies, so one type carries
 * every outcome to ResponseHandler and RetryHandler.
 */
package com.motorola.cds.cdsservice.webdataobjects;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reply of a WebService call. Status 0 means no reply arrived (no connection, timeout). The
 * payload is null when the body is empty or not a JSON object; header names are lower case.
 */
public class WebResponse {
    private final int statusCode;
    private final JSONObject payload;
    /**
     * Null when the status is 0; otherwise a fresh map, empty when the reply had no headers.
     */
    private final Map<String, String> headers;

    public WebResponse(int statusCode, JSONObject payload, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.payload = payload;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
