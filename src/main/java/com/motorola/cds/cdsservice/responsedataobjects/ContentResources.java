/*
 * Immutable result that ContentResourcesBuilder builds from the flattened reply and writes back
 * out with toJSONString as the download descriptor. DownloadService reads that descriptor's keys
 * to pick a url and its headers.
 */
package com.motorola.cds.cdsservice.responsedataobjects;

import java.util.Map;

/**
 * The flattened resources reply: proceed plus one download url and its headers for each network
 * tag (Wi-Fi, cellular, admin APN). Urls and headers are null for tags the reply did not carry.
 */
public class ContentResources {
    /**
     * False when the reply lacked the field, since the builder reads it with optBoolean.
     */
    private final boolean proceed;
    private final String wifiUrl;
    private final Map<String, String> wifiHeaders;
    private final String cellUrl;
    private final Map<String, String> cellHeaders;
    private final String adminApnUrl;
    private final Map<String, String> adminApnHeaders;

    /**
     * The maps are stored as passed, not copied, so later changes by the caller show through the
     * getters.
     */
    public ContentResources(boolean proceed, String wifiUrl, Map<String, String> wifiHeaders,
            String cellUrl, Map<String, String> cellHeaders, String adminApnUrl,
            Map<String, String> adminApnHeaders) {
        this.proceed = proceed;
        this.wifiUrl = wifiUrl;
        this.wifiHeaders = wifiHeaders;
        this.cellUrl = cellUrl;
        this.cellHeaders = cellHeaders;
        this.adminApnUrl = adminApnUrl;
        this.adminApnHeaders = adminApnHeaders;
    }

    public boolean getProceed() {
        return proceed;
    }

    public String getWifiUrl() {
        return wifiUrl;
    }

    public Map<String, String> getWifiHeaders() {
        return wifiHeaders;
    }

    public String getCellUrl() {
        return cellUrl;
    }

    public Map<String, String> getCellHeaders() {
        return cellHeaders;
    }

    public String getAdminApnUrl() {
        return adminApnUrl;
    }

    public Map<String, String> getAdminApnHeaders() {
        return adminApnHeaders;
    }
}
