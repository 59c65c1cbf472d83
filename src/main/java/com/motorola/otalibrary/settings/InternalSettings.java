/*
 * Lists internal setting entries, each pairing a storage key with a value through the Setting
 * accessors key() and value(). Every entry is built with the same empty value, so key() alone
 * tells them apart.
 */
package com.motorola.otalibrary.settings;

public enum InternalSettings implements Setting {
    /**
     * Keys mix camelCase, snake_case and dotted forms and do not follow the constant names
     * (UPGRADE_STATUS_VERIFY uses "statusverify"), so each must be copied exactly.
     */
    CONTENTINFO_ORIGINAL("contentInfo_original", ""),
    DOWNLOAD_DESCRIPTOR("download_descriptor",""),
    POLLING_INTERVAL("otaPollingInterval", ""),
    SERVICE_CONTROL_RESPONSE("service_control_response" ,""),
    UPGRADE_STATUS_VERIFY("statusverify", ""),
    OTA_DOWNLOAD_RETRY_ATTEMPTS("download_attempts", ""),
    OTA_DOWNLOAD_EXCEPTION_RETRY_ATTEMPTS("download_exception_attempts", ""),
    WIFI_DISCOVER_TIME("wifi_discover_time",""),
    UPGRADE_ATTEMPT_COUNT("upgradeAttemptCount",""),
    PROVISION_TIME("provisionTime", ""),
    UPGRADE_STATE_TEST_URL("staterequest.test.url",""),
    DOWNLOAD_DESCRIPTOR_TEST_URL("resourcerequest.test.url", ""),
    GET_DESCRIPTOR_REASON("get_descriptor_reason", ""),
    SETTINGS_VERSION("settingsVersion", ""),
    DESTINATION_VERSION("destinationVersion", ""),
    PACKAGE_DOWNLOAD_PATH("packageDownloadPath", ""),
    PACKAGE_DOWNLOAD_PREFERENCE("packageDownloadPreference", ""),
    SERVER_HEADERS("server_headers", ""),
    AUTH_SCOPE("auth_scope", ""),
    AUTH_TOKEN("auth_token", ""),
    DOWNLOAD_AUTH_SCOPE("download_auth_scope", "");



    private String key;
    private String value;

    private InternalSettings(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return this.key;
    }

    public String value() {
        return this.value;
    }
}
