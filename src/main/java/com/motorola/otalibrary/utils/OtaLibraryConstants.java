package com.motorola.otalibrary.utils;

public class OtaLibraryConstants {
    
    /**
     * Receivers match these keys by exact string, so renaming one breaks senders and receivers
     * built against the old value.
     */
    public static final String INTERNAL_TYPE = "com.motorola.otalibrary.internal_type";

    public static final String INTERNAL_VERSION = "com.motorola.otalibrary.internal_version";

    public static final String INTERNAL_RESULT = "com.motorola.otalibrary.internal_result";

    /**
     * This key uses a different prefix from the other INTERNAL_ keys. Use the constant rather than
     * building the name from the library prefix.
     */
    public static final String INTERNAL_REASON = "com.motorola.ccc.ota.CusAndroidUtils.INTERNAL_REASON";

    /**
     * Intent string for getting the status of getting a descriptor.
     */
    public static final String REPORT_GET_DESCRIPTOR_STATUS =
            "com.motorola.otalibrary.REPORT_GET_DESCRIPTOR_STATUS";

    /**
     * Service action for getting a new device descriptor.
     */
    public static final String ACTION_GET_DESCRIPTOR =
            "com.motorola.otalibrary.ACTION_GET_DESCRIPTOR";

    /**
     * device id key
     */
    public static final String KEY_DEVICEID = "com.motorola.otalibrary.deviceId";

    /**
     * Download status constants.
     */
    public static enum DownloadStatus {
        STATUS_OK,
        STATUS_TEMP_OK,
        STATUS_RESOURCES,
        STATUS_DISABLED,
        STATUS_NETWORK,
        STATUS_FAIL,
        STATUS_SPACE,
        STATUS_VERIFY,
        STATUS_CANCEL,
        STATUS_RESOURCES_REBOOT
    };

    /**
     * This is an action string, matched exactly by whoever sends or receives the notification.
     */
    public static final String INTERNAL_NOTIFICATION =
            "com.motorola.otalibrary.INTERNAL_NOTIFICATION";

    /**
     * SharedPref name for otalibrary
     */
    public static final String SHARED_PREFS_NAME = "otalibrary_prefs";

    /**
     * Intent string for starting the download.
     */
    public static final String START_DOWNLOAD_NOTIFICATION =
            "com.motorola.otalibrary.START_DOWNLOAD_NOTIFICATION";
    
}
