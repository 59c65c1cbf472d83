package com.motorola.otalibrary.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.motorola.otalibrary.shared.DownloadPreference;

/**
 * 
 * Centralized location for managing application settings, including default,
 * server-configured, cached, and device-local values.
 * 
 */
public class OtaSettingsUtil extends SettingsUtil {

    /**
     * Holds the last instance constructed. The constructor sets it; getInstance never assigns it.
     */
    private static OtaSettingsUtil otaSettingsUtil;

    /**
     * Once an instance exists it is returned as is, so the context is only used on the first call.
     * The store is the private "otalibrary_prefs" file.
     */
    public static OtaSettingsUtil getInstance(Context context) {
        if (otaSettingsUtil != null) {
            return otaSettingsUtil;
        }
        SharedPreferences prefs = context.getSharedPreferences("otalibrary_prefs", Context.MODE_PRIVATE);
        return new OtaSettingsUtil(prefs);
    }

    /**
     * Each construction replaces the shared instance, so getInstance afterwards returns whichever
     * instance was built last, whatever preferences it wraps.
     */
    public OtaSettingsUtil(SharedPreferences prefs) {
        super(prefs);
        otaSettingsUtil = this;
    }

    /**
     * Exact, case-sensitive match on "on". Null, "ON" and "true" all count as off.
     */
    public static boolean isFeatureOn(String value) {
        return (value != null && value.equals("on"));
    }

    /**
     * Seeds defaults without overwriting: a key that already holds a string keeps its value.
     * Settings whose default is empty are skipped, so they stay absent and their getters return
     * null until something is set.
     */
    public void setupDefaults() {
        SharedPreferences.Editor editor = this.getPrefs().edit();
        for (SyncSettings setting : SyncSettings.values()) {
            if (setting.value().length() > 0 && this.getPrefs().getString(setting.key(), null) == null) {
                editor.putString(setting.key(), setting.value());
            }
        }
        for (InternalSettings setting : InternalSettings.values()) {
            if (setting.value().length() > 0 && this.getPrefs().getString(setting.key(), null) == null) {
                editor.putString(setting.key(), setting.value());
            }
        }
        // A single synchronous commit writes every seeded key at once.
        editor.commit();
    }

    /**
     * Expects a numeric stored value, such as the "30000" that setupDefaults seeds; there is no
     * fallback in this getter.
     */
    public int getBotaDownloadSocketTimeOut() {
        return Integer.valueOf(this.getConfig(SyncSettings.BOTA_DOWNLOAD_SOCKET_TIMEOUT));
    }

    /**
     * Gets exponential backoff values.
     *
     * @return the back off values
     */
    public String getBackOffValues() {
        return this.getConfig(SyncSettings.BACKOFF_VALUES);
    }

    public String getCheckForUpgradeUrl() {
        return this.getConfig(SyncSettings.CHECK_FOR_UPGRADE_URL);
    }

    public String getCheckForUpgradeHttpMethod() {
        return this.getConfig(SyncSettings.CHECK_FOR_UPGRADE_HTTP_METHOD);
    }

    public String getCheckForUpgradeHttpSecure() {
        return this.getConfig(SyncSettings.CHECK_FOR_UPGRADE_HTTP_SECURE);
    }

    /**
     * Falls back to 1 when the stored value is absent or not a number.
     */
    public int getCheckForUpgradeHttpRetries() {
        int retries = 1;
        try {
            retries = Integer.valueOf(this.getConfig(SyncSettings.CHECK_FOR_UPGRADE_HTTP_RETRIES));
        } catch (Exception e) {
            // Use default
        }
        return retries;
    }

    public String getUpgradeStateUrl() {
        return this.getConfig(SyncSettings.UPGRADE_STATE_URL);
    }

    public String getUpgradeStateHttpMethod() {
        return this.getConfig(SyncSettings.UPGRADE_STATE_HTTP_METHOD);
    }

    public String getUpgradeStateHttpSecure() {
        return this.getConfig(SyncSettings.UPGRADE_STATE_HTTP_SECURE);
    }

    /**
     * Falls back to 9 when the stored value is absent or not a number.
     */
    public int getUpgradeStateHttpRetries() {
        int retries = 9;
        try {
            retries = Integer.valueOf(this.getConfig(SyncSettings.UPGRADE_STATE_HTTP_RETRIES));
        } catch (Exception e) {
            // Use default
        }
        return retries;
    }

    public String getDownloadDescriptorUrl() {
        return this.getConfig(SyncSettings.DOWNLOAD_DESCRIPTOR_URL);
    }

    public String getDownloadDescriptorHttpMethod() {
        return this.getConfig(SyncSettings.DOWNLOAD_DESCRIPTOR_HTTP_METHOD);
    }

    public String getDownloadDescriptorHttpSecure() {
        return this.getConfig(SyncSettings.DOWNLOAD_DESCRIPTOR_HTTP_SECURE);
    }

    /**
     * Falls back to 9 when the stored value is absent or not a number.
     */
    public int getDownloadDescriptorHttpRetries() {
        int retries = 9;
        try {
            retries = Integer.valueOf(this.getConfig(SyncSettings.DOWNLOAD_DESCRIPTOR_HTTP_RETRIES));
        } catch (Exception e) {
            // Use default
        }
        return retries;
    }

    public String getCancelFeature() {
        return this.getConfig(SyncSettings.OTACANCEL_FEATURE);
    }

    /**
     * The default is empty, so setupDefaults never stores this key and the result is null until a
     * value is set.
     */
    public String getHttpProxyHost() {
        return this.getConfig(SyncSettings.DOWNLOAD_HTTP_PROXY_HOST);
    }

    /**
     * Parsed without a fallback; setupDefaults seeds "-1" so a fresh store still holds a number.
     */
    public int getHttpProxyPort() {
        return Integer.valueOf(this.getConfig(SyncSettings.DOWNLOAD_HTTP_PROXY_PORT));
    }

    /**
     * Empty default as well, so this is null until a value is set.
     */
    public String getCdsHttpProxyHost() {
        return this.getConfig(SyncSettings.CDS_HTTP_PROXY_HOST);
    }

    /**
     * Parsed without a fallback; relies on the seeded "-1" like getHttpProxyPort.
     */
    public int getCdsHttpProxyPort() {
        return Integer.valueOf(this.getConfig(SyncSettings.CDS_HTTP_PROXY_PORT));
    }

    public void clearOriginalContentInfo() {
        this.removeConfig(InternalSettings.CONTENTINFO_ORIGINAL);
    }

    /**
     * Get saved descriptor, if available.
     *
     * @return the download descriptor or null if not available
     */
    public String getDownloadDescriptor() {
        return this.getConfig(InternalSettings.DOWNLOAD_DESCRIPTOR);
    }

    /**
     * Set the download descriptor to be persisted.
     *
     * @param downloadDescriptor the downloadDescriptor to set
     */
    public void setDownloadDescriptor(final String downloadDescriptor) {
        this.setConfig(InternalSettings.DOWNLOAD_DESCRIPTOR, downloadDescriptor);
    }

    /**
     * Clear saved download descriptor.
     */
    public void clearDownloadDescriptor() {
        this.removeConfig(InternalSettings.DOWNLOAD_DESCRIPTOR);
    }

    /**
     * Get saved service control response, if available.
     *
     * @return the service control response or null if not available
     */
    public String getServiceControlResponse() {
        return this.getConfig(InternalSettings.SERVICE_CONTROL_RESPONSE);
    }

    /**
     * Set the service control response to be persisted.
     *
     * @param serviceControlResponse the service control response to set
     */
    public void setServiceControlResponse(final String serviceControlResponse) {
        this.setConfig(InternalSettings.SERVICE_CONTROL_RESPONSE, serviceControlResponse);
    }

    /**
     * Clear saved service control response.
     */
    public void clearServiceControlResponse() {
        this.removeConfig(InternalSettings.SERVICE_CONTROL_RESPONSE);
    }

    /**
     * Get the backup polling interval in seconds.
     */
    public int getBackupPollingInterval() {
        // 86400 seconds = 24 × 60 × 60. Any parse failure, including an absent key, keeps this
        // value.
        int interval = 86400; // Default: one day
        try {
            interval = Integer.valueOf(this.getConfig(SyncSettings.NO_POLLING_VALUE_FROM_SERVER));
        } catch (Exception e) {
            // Use default
        }
        return interval;
    }

    /**
     * Set the OTA Upgrade status verify attribute into the shared preference
     * @param statusinfo
     */
    public void setUpgradeStatusVerify(String statusinfo) {
        this.setConfig(InternalSettings.UPGRADE_STATUS_VERIFY, statusinfo);
    }

    /**
     * Get the OTA Upgrade status verify attribute from the shared preference
     * @return OTA Upgrade status verify attribute
     */
    public String getStatusVerify() {
        return this.getConfig(InternalSettings.UPGRADE_STATUS_VERIFY);
    }

    /**
     * Clear status verify from shared preference
     */
    public void clearStatusVerify() {
        this.removeConfig(InternalSettings.UPGRADE_STATUS_VERIFY);
    }

    /**
     * Get the maximum retry count for download exceptions
     */
    public int getMaxRetryCountDLException() {
        // Integer.valueOf(null) also throws NumberFormatException, so an absent key falls back to
        // 9 just like a non-numeric value.
        int retryCountDlException = 9;
        try {
            retryCountDlException = Integer.valueOf(this.getConfig(SyncSettings.MAX_RETRY_COUNT_DL_EXCEPTION));
        } catch (NumberFormatException nfe) {
            // Use default
        }
        return retryCountDlException;
    }

    /**
     * Get the maximum retry count for exceptions caused by a failure to add
     * the admin apn
     */
    public int getMaxRetryCountAdminApnException() {
        // An absent or non-numeric value falls back to 5, for the same reason as above.
        int retryCountAdminApnException = 5;
        try {
            retryCountAdminApnException = Integer
                    .valueOf(this.getConfig(SyncSettings.MAX_RETRY_COUNT_ADMIN_APN_EXCEPTION));
        } catch (NumberFormatException nfe) {
            // Use default
        }
        return retryCountAdminApnException;
    }

    /**
     * Get the upgrade attempt count
     */
    public int getUpgradeAttemptCount() {
        // An absent count reads as 0.
        int upgradeAttemptCount = 0;
        try {
            upgradeAttemptCount = Integer.valueOf(this.getConfig(InternalSettings.UPGRADE_ATTEMPT_COUNT));
        } catch (NumberFormatException nfe) {
            // Use default
        }
        return upgradeAttemptCount;
    }

    /**
     * Get the maximum upgrade attempt count
     */
    public int getMaxUpgradeAttemptCount() {
        // The fallback is parsed from the enum's own default ("5"), so changing that default
        // changes this fallback too.
        int maxUpgradeAttemptCount = Integer.valueOf(SyncSettings.MAX_UPGRADE_ATTEMPT_COUNT
                .value());
        try {
            maxUpgradeAttemptCount = Integer.valueOf(this.getConfig(SyncSettings.MAX_UPGRADE_ATTEMPT_COUNT));
        } catch (NumberFormatException nfe) {
            // Use default
        }
        return maxUpgradeAttemptCount;
    }

    /**
     * Clear the upgrade attempt count from shared preference
     */
    public void clearUpgradeAttemptCount() {
        this.removeConfig(InternalSettings.UPGRADE_ATTEMPT_COUNT);
    }

    /**
     * Get the default wifi discover time
     */
    public int getDefaultWiFiDiscoverTime() {
        // 82800 seconds = 23 × 60 × 60.
        int wifiDiscoverTime = 82800; // 23 hours
        try {
            wifiDiscoverTime = Integer.valueOf(this.getConfig(SyncSettings.DEFAULT_WIFI_DISCOVER_TIME));
        } catch (Exception e) {
            // Use default
        }
        return wifiDiscoverTime;
    }

    /**
     * Get the wifi discover total time of the active session
     */
    public long getWiFiDiscoverTime() {
        // -1 is returned when nothing is stored for the session or the stored text is not a
        // number.
        long wifiDiscoverTime = -1;
        try {
            wifiDiscoverTime = Long.valueOf(this.getConfig(InternalSettings.WIFI_DISCOVER_TIME));
        } catch (Exception e) {
            // Use default
        }
        return wifiDiscoverTime;
    }

    /**
     * Set the wifi discover total time of the active session
     */
    public void setWiFiDiscoverTime(long time) {
        // Stored as decimal text and read back with Long.valueOf.
        this.setConfig(InternalSettings.WIFI_DISCOVER_TIME, String.valueOf(time));
    }

    /**
     * Reset the wifi discover total time.
     */
    public void removeWiFiDiscoverTime() {
        this.removeConfig(InternalSettings.WIFI_DISCOVER_TIME);
    }

    /**
     * Get the total number of download retry attempts
     */
    public int getDownloadRetries() {
        // An absent or non-numeric count reads as 0.
        int downloadRetryAttempts = 0;
        try {
            downloadRetryAttempts = Integer.valueOf(this
                    .getConfig(InternalSettings.OTA_DOWNLOAD_RETRY_ATTEMPTS));
        } catch (Exception e) {
            // Use default
        }
        return downloadRetryAttempts;
    }

    /**
     * Clear download retry attempts count.
     */
    public void clearDownloadRetries() {
        this.removeConfig(InternalSettings.OTA_DOWNLOAD_RETRY_ATTEMPTS);
    }

    /**
     * increments current download retry attempts count by 1.
     */
    public void incrementDownloadRetries() {
        // Read, then write: an absent count reads as 0, so the first call stores "1".
        try {
            this.setConfig(InternalSettings.OTA_DOWNLOAD_RETRY_ATTEMPTS,
                    String.valueOf(getDownloadRetries() + 1));
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * returns current master cloud.
     */
    public String getMasterCloud() {
        return this.getConfig(SyncSettings.MASTER_CLOUD);
    }

    /**
     * sets current master cloud.
     */
    public void setMasterCloud(String cloud) {
        this.setConfig(SyncSettings.MASTER_CLOUD, cloud);
    }

    public String getStateRequestTestUrl() {
        return this.getConfig(InternalSettings.UPGRADE_STATE_TEST_URL);
    }

    public String getResourceRequestTestUrl() {
        return this.getConfig(InternalSettings.DOWNLOAD_DESCRIPTOR_TEST_URL);
    }

    /**
     * Returns the decimal text written by setProvisionedTime, or null if it was never set.
     */
    public String getProvisionedTime() {
        return this.getConfig(InternalSettings.PROVISION_TIME);
    }

    public void setProvisionedTime(long provisionedTime) {
        this.setConfig(InternalSettings.PROVISION_TIME, String.valueOf(provisionedTime));
    }

    /**
     * A null or empty stored path yields "cache", so clearing the location makes it read as
     * "cache" again.
     */
    public String getPackageDownloadLocation() {
        String downloadLocation = this.getConfig(InternalSettings.PACKAGE_DOWNLOAD_PATH);
        if (TextUtils.isEmpty(downloadLocation)) {
            downloadLocation = "cache";
        }
        return downloadLocation;
    }

    public void setPackageDownloadLocation(String location) {
        this.setConfig(InternalSettings.PACKAGE_DOWNLOAD_PATH, location);
    }

    public void clearPackageDownloadLocation() {
        this.removeConfig(InternalSettings.PACKAGE_DOWNLOAD_PATH);
    }

    /**
     * Get the total number of download retry attempts in case of exception
     */
    public int getExceptionDownloadRetries() {
        int downloadExceptionRetryAttempts = 0;
        try {
            downloadExceptionRetryAttempts = Integer.valueOf(this
                    .getConfig(InternalSettings.OTA_DOWNLOAD_EXCEPTION_RETRY_ATTEMPTS));
        } catch (Exception e) {
            // Use default
        }
        return downloadExceptionRetryAttempts;
    }

    /**
     * Clear download retry attempts count in case of exception
     */
    public void clearExceptionDownloadRetries() {
        this.removeConfig(InternalSettings.OTA_DOWNLOAD_EXCEPTION_RETRY_ATTEMPTS);
    }

    /**
     * increments current exception download retry attempts count by 1
     */
    public void incrementExceptionDownloadRetries() {
        // An absent count reads as 0, so the first call stores "1".
        try {
            this.setConfig(InternalSettings.OTA_DOWNLOAD_EXCEPTION_RETRY_ATTEMPTS,
                    String.valueOf(getExceptionDownloadRetries() + 1));
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Get the saved reason for requesting the download descriptor
     */
    public String getDescriptorReason() {
        return this.getConfig(InternalSettings.GET_DESCRIPTOR_REASON);
    }

    /**
     * Sets the descriptor request reason
     */
    public void setDescriptorReason(String getDescriptorReason) {
        this.setConfig(InternalSettings.GET_DESCRIPTOR_REASON, getDescriptorReason);
    }

    /**
     * Clears the descriptor request reason
     */
    public void clearDescriptorReason() {
        this.removeConfig(InternalSettings.GET_DESCRIPTOR_REASON);
    }

    public String getSettingsVersion() {
        return this.getConfig(InternalSettings.SETTINGS_VERSION);
    }

    public void setSettingsVersion(String settings_version) {
        this.setConfig(InternalSettings.SETTINGS_VERSION, settings_version);
    }

    public void clearSettingsVersion() {
        this.removeConfig(InternalSettings.SETTINGS_VERSION);
    }

    public String getDestinationVersion() {
        return this.getConfig(InternalSettings.DESTINATION_VERSION);
    }

    public void setDestinationVersion(String destVersion) {
        this.setConfig(InternalSettings.DESTINATION_VERSION, destVersion);
    }

    public void clearDestinationVersion() {
        this.removeConfig(InternalSettings.DESTINATION_VERSION);
    }

    public void setDownloadPreference(DownloadPreference downloadPreference) {
        // Stored as its JSON string; downloadPreference must be non-null.
        this.setConfig(InternalSettings.PACKAGE_DOWNLOAD_PREFERENCE, downloadPreference.toJsonString());
    }

    /**
     * Returns null when nothing or an empty string is stored; otherwise parses the JSON written by
     * setDownloadPreference.
     */
    public DownloadPreference getDownloadPreference() {
        String downloadPreference = this.getConfig(InternalSettings.PACKAGE_DOWNLOAD_PREFERENCE);
        if (downloadPreference != null && !downloadPreference.isEmpty()) {
            return DownloadPreference.fromJsonString(downloadPreference);
        }
        return null;
    }

    public void clearDownloadPreference() {
        this.removeConfig(InternalSettings.PACKAGE_DOWNLOAD_PREFERENCE);
    }

    public String getServerHeaders() {
        return this.getConfig(InternalSettings.SERVER_HEADERS);
    }

    public void setServerHeaders(String serverheaders) {
        this.setConfig(InternalSettings.SERVER_HEADERS, serverheaders);
    }

    public void clearServerHeaders() {
        this.removeConfig(InternalSettings.SERVER_HEADERS);
    }
    // START - store auth_scope
    public String getAuthScope() {
        return this.getConfig(InternalSettings.AUTH_SCOPE);
    }

    public void setAuthScope(String auth_scope) {
        this.setConfig(InternalSettings.AUTH_SCOPE, auth_scope);
    }

    public void clearAuthScope() {
        this.removeConfig(InternalSettings.AUTH_SCOPE);
    }

    public String getDownloadAuthScope() {
        return this.getConfig(InternalSettings.DOWNLOAD_AUTH_SCOPE);
    }

    public void setDownloadAuthScope(String auth_scope) {
        this.setConfig(InternalSettings.DOWNLOAD_AUTH_SCOPE, auth_scope);
    }

    public void clearDownloadAuthScope() {
        this.removeConfig(InternalSettings.DOWNLOAD_AUTH_SCOPE);
    }
    // END - store auth_scope

    // START - store auth_token
    public void setAuthToken(String authtoken) {
        this.setConfig(InternalSettings.AUTH_TOKEN, authtoken);
    }

    public String getAuthToken() {
        return this.getConfig(InternalSettings.AUTH_TOKEN);
    }

    public void clearAuthToken() {
        this.removeConfig(InternalSettings.AUTH_TOKEN);
    }
    // END - store auth_token
}
