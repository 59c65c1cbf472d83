/*
 * Wraps the request body text; WebService encodes it as UTF-8, and null text sends no body.
 */
package com.motorola.cds.cdsservice.webdataobjects;

public class WebRequestPayload {
    private final String payload;

    /**
     * string is the only type; WebService sends the text as the JSON body.
     */
    public WebRequestPayload(WebRequestPayloadType type, String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
