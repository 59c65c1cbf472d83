/*
 * Immutable holder read by WebService: url and method build the Volley request, headers and
 * payload fill it, and the proxy host and port pick the shared queue.
 */
package com.motorola.cds.cdsservice.webdataobjects;

import java.util.Map;

/**
 * One call to the CDS web service: url, number of tries, http method name ("post", "get"),
 * extra headers (may be null), body and the proxy (empty host or a port below 0 means none).
 */
public class WebRequest {
    private final String url;
    /**
     * Counts attempts, not extra sends: 3 allows the first try and two repeats, while 0 or 1 means
     * a single try.
     */
    private final int retries;
    private final String httpMethod;
    private final Map<String, String> headers;
    private final WebRequestPayload payload;
    private final String proxyHost;
    private final int proxyPort;

    public WebRequest(String url, int retries, String httpMethod, Map<String, String> headers,
            WebRequestPayload payload, String proxyHost, int proxyPort) {
        this.url = url;
        this.retries = retries;
        this.httpMethod = httpMethod;
        this.headers = headers;
        this.payload = payload;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public String getUrl() {
        return url;
    }

    public int getRetries() {
        return retries;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public WebRequestPayload getPayload() {
        return payload;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }
}
