package com.motorola.cds.cdsservice.webdataobjects;

public class WebRequestPayload {
    private final WebRequestPayloadType type;
    private final String payload;

    public WebRequestPayload(WebRequestPayloadType type, String payload) {
        this.type = type;
        this.payload = payload;
    }

    public WebRequestPayloadType getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }
}
