/*
 * Fields are set once by the constructor and only getters follow. DownloadService reads the
 * descriptor, the Wi-Fi flag, the size, the file name, the proxy, the user agent and the backoff
 * values.
 */
package com.motorola.downloadservice.dataobjects;

/**
 * One package download: the descriptor (JSON with wifiUrl/cellUrl/adminApnUrl and their
 * headers), whether only Wi-Fi may be used, the request time, the exact package size, the target
 * file, the http proxy (empty host or a port below 0 means none), the user agent (null keeps the
 * client's), the auth scope and account, the comma separated backoff values in ms and the retry
 * limit.
 */
public class DownloadRequest {
    private String descriptor;
    /**
     * When true and the device is not on Wi-Fi, DownloadService only reports suspended and fetches
     * nothing.
     */
    private boolean wifiOnly;
    private long time;
    /**
     * Exact expected length in bytes: fetch finishes once the file reaches it and treats any other
     * final length as a short read.
     */
    private long size;
    /**
     * Path of the output file; a partial file already there is resumed rather than restarted.
     */
    private String fileName;
    private String proxyHost;
    private int proxyPort;
    private String userAgent;
    private String downloadAuthScope;
    private String gmailId;
    /**
     * Given to IncrementalDownloadBackoffValueProvider, whose values set the wait between retried
     * server errors.
     */
    private String backOffValues;
    private int retryLimit;

    public DownloadRequest(String descriptor, boolean wifiOnly, long time, long size,
            String fileName, String proxyHost, int proxyPort, String userAgent,
            String downloadAuthScope, String gmailId, String backOffValues, int retryLimit) {
        this.descriptor = descriptor;
        this.wifiOnly = wifiOnly;
        this.time = time;
        this.size = size;
        this.fileName = fileName;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.userAgent = userAgent;
        this.downloadAuthScope = downloadAuthScope;
        this.gmailId = gmailId;
        this.backOffValues = backOffValues;
        this.retryLimit = retryLimit;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public long getSize() {
        return size;
    }

    public String getFileName() {
        return fileName;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getBackOffValues() {
        return backOffValues;
    }
}
