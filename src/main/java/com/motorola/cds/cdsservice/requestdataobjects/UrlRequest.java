/*
 * Immutable bag of url parts that the url constructors read through getters; the three
 * constructors differ only in which optional parts they fill.
 */
package com.motorola.cds.cdsservice.requestdataobjects;

/**
 * The parts the url constructors join: server ("host[:port]"), base path, context, context key,
 * tracking id and state where the call needs them, the "*.issecure" setting and a test url.
 */
public class UrlRequest {
    private final String serverUrl;
    private final String baseUrl;
    private final String context;
    private final String contextKey;
    private final String state;
    private final String trackingId;
    /**
     * Kept as text: the url constructors give https only for "true" in any case, and http for null
     * or anything else.
     */
    private final String isSecure;
    /**
     * Takes over the whole url when it is non-empty and CDSUtils.isSecure() is false.
     */
    private final String testUrl;

    /**
     * For calls that need neither tracking id nor state, such as the check url; both stay null.
     */
    public UrlRequest(String serverUrl, String baseUrl, String context, String contextKey,
            String isSecure, String testUrl) {
        this(serverUrl, baseUrl, context, contextKey, null, null, isSecure, testUrl);
    }

    /**
     * For the resources url, which reads the tracking id and writes a null one as the text "null";
     * state stays null.
     */
    public UrlRequest(String serverUrl, String baseUrl, String context, String contextKey,
            String trackingId, String isSecure, String testUrl) {
        this(serverUrl, baseUrl, context, contextKey, null, trackingId, isSecure, testUrl);
    }

    public UrlRequest(String serverUrl, String baseUrl, String context, String contextKey,
            String state, String trackingId, String isSecure, String testUrl) {
        this.serverUrl = serverUrl;
        this.baseUrl = baseUrl;
        this.context = context;
        this.contextKey = contextKey;
        this.state = state;
        this.trackingId = trackingId;
        this.isSecure = isSecure;
        this.testUrl = testUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getContext() {
        return context;
    }

    public String getContextKey() {
        return contextKey;
    }

    public String getState() {
        return state;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getIsSecure() {
        return isSecure;
    }

    public String getTestUrl() {
        return testUrl;
    }
}
