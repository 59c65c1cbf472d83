package com.motorola.otalibrary.settings;

/**
 * Service controlled settings.
 * 
 */
public enum SyncSettings implements Setting {
	/**
	 * Calling a static method here is allowed. It must not read static fields of this enum,
	 * because those are not yet initialized while the constants are being built.
	 */
	MASTER_CLOUD("masterCloud", getMasterCloud()),
	BOTA_DOWNLOAD_SOCKET_TIMEOUT("socketTimeout", "30000"),
	/**
	 * Nine comma-separated values seeded as one string; getBackOffValues returns it unsplit.
	 */
	BACKOFF_VALUES("backOffValues", "5000,15000,30000,60000,300000,600000,1200000,2400000,3600000"),
	/* The check for upgrade values */
	CHECK_FOR_UPGRADE_URL("check.url", "cds/upgrade/1/check"),
	CHECK_FOR_UPGRADE_HTTP_METHOD("check.httpmethod", "post"),
	CHECK_FOR_UPGRADE_HTTP_SECURE("check.issecure", "true"),
	CHECK_FOR_UPGRADE_HTTP_RETRIES("check.retries", "9"),
	/* The get download descriptor information. */
	DOWNLOAD_DESCRIPTOR_URL("dd.url", "cds/upgrade/1/resources"),
	DOWNLOAD_DESCRIPTOR_HTTP_METHOD("dd.httpmethod", "post"),
	DOWNLOAD_DESCRIPTOR_HTTP_SECURE("dd.issecure", "true"),
	DOWNLOAD_DESCRIPTOR_HTTP_RETRIES("dd.retries", "9"),
	/* The cds upgrade state values for call back */
	UPGRADE_STATE_URL("state.url", "cds/upgrade/1/state"),
	UPGRADE_STATE_HTTP_METHOD("state.httpmethod", "post"),
	UPGRADE_STATE_HTTP_SECURE("state.issecure", "true"),
	UPGRADE_STATE_HTTP_RETRIES("state.retries", "9"),
	/* proxy values */
	DOWNLOAD_HTTP_PROXY_HOST("download.httpProxyHost", ""),
	/**
	 * Seeded as "-1" so the port getters, which parse without a fallback, always find a number.
	 */
	DOWNLOAD_HTTP_PROXY_PORT("download.httpProxyPort", "-1"),
	CDS_HTTP_PROXY_HOST("cds.httpProxyHost", ""),
	CDS_HTTP_PROXY_PORT("cds.httpProxyPort", "-1"),
	/* otaCancel feature */
	OTACANCEL_FEATURE("otacancel.feature", "on"),
	/* stats upload feature */
	STATS_FEATURE("stats.feature", "on"),
	/* Update credits or deferral values */
	OPTIONAL_DEFER_ATTEMPTS("optionalUpdateDeferCount", ""),
	/**
	 * Empty default, like OPTIONAL_DEFER_ATTEMPTS, so setupDefaults skips it and the key stays
	 * absent until set.
	 */
	CRITICAL_DEFER_ATTEMPTS("criticalUpdateDeferCount", ""),
	/* Battery level required for installation */
	INSTALL_BATTERY_LEVEL("minBatteryRequiredForInstall", "25"),
	/* Maximum retry count for download exceptions */
	MAX_RETRY_COUNT_DL_EXCEPTION("maxRetryCountDownloadException", "9"),
	/* Maximum retry count for route add exceptions */
	MAX_RETRY_COUNT_ADMIN_APN_EXCEPTION("maxRetryCountRouteAddException", "5"),
	/**
	 * 82800 = 23 × 3600 seconds, the same number used as the fallback in
	 * getDefaultWiFiDiscoverTime.
	 */
	DEFAULT_WIFI_DISCOVER_TIME("wifiDiscoverTime", "82800"), //23 Hours
	DOWNLOAD_REVENUE_LEAK_TOLERANCE("revenueLeakTolerance", "5"),
	/**
	 * 86400 = 24 × 3600 seconds, the same number used as the fallback in getBackupPollingInterval.
	 */
	NO_POLLING_VALUE_FROM_SERVER("pollingValue", "86400"),//1 DAY
	
	/**
	 * Also parsed directly as the fallback in getMaxUpgradeAttemptCount, so it must stay numeric.
	 */
	MAX_UPGRADE_ATTEMPT_COUNT("maxUpgradeAttemptCount", "5"),
	
	/* Accessory Context */
	ACCESSORY_CONTEXT("context", "accessory");

    /**
     * Returned unchanged by key() and value().
     */
    private String key;
	private String value;

	SyncSettings(String key, String value) {
		this.key = key;
		this.value = value;
	}

	private static String getMasterCloud() {
			return "update-service.example";
	}

	@Override
	public String key() {
		return key;
	}

	@Override
	public String value() {
		return value;
	}
}
