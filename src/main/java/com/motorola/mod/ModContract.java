package com.motorola.mod;

import android.net.Uri;

/**
 * Contains definitions for the supported URIs and columns.
 */
public final class ModContract {

    /**
     * ContentProvider details
     */
    public static final String AUTHORITY = "com.motorola.mod.provider";
    /**
     * Unlike ID, this field is not final, so it is not a compile-time constant. VIEW_MOD_INFO
     * reads it once when the class initializes and keeps that value even if this field is
     * reassigned later.
     */
    public static String COLUMN_ID = "_id";
    public static final String ID = "_id";
    public static final String MOD_PATH = "mod";
    public static final String PROTOCOL_PATH = "protocol";
    /**
     * Built from "mod" + "_" + "protocol" + "s", giving "mod_protocols". Editing MOD_PATH or
     * PROTOCOL_PATH renames this path too.
     */
    public static final String MOD_WITH_PROTOCOLS_PATH = MOD_PATH + "_" + PROTOCOL_PATH + "s";
    /**
     * Resolves to "cert_mod", the same text as TABLE_CERTIFIED_MOD. They are separate literals, so
     * changing one does not change the other.
     */
    public static final String CERT_MOD_PATH = "cert_" + MOD_PATH;
    /**
     * Resolves to "uid_perms", matching TABLE_UID_PERMS only because both spell the same text.
     */
    public static final String UID_PERMS_PATH = "uid" + "_" + "perms";

    public static final Uri CONTENT_URI_MOD = Uri.parse("content://" + AUTHORITY + "/" + MOD_PATH);
    public static final Uri CONTENT_URI_MOD_WITH_PROTOCOLS =
            Uri.parse("content://" + AUTHORITY + "/" + MOD_WITH_PROTOCOLS_PATH);
    public static final Uri CONTENT_URI_PROTOCOLS =
            Uri.parse("content://" + AUTHORITY + "/" + PROTOCOL_PATH);
    public static final Uri CONTENT_URI_CERT_MOD =
            Uri.parse("content://" + AUTHORITY + "/" + CERT_MOD_PATH);
    public static final Uri CONTENT_URI_UID_PERMS =
            Uri.parse("content://" + AUTHORITY + "/" + UID_PERMS_PATH);

    /**
     * Mod attributes column names
     */
    public static final String MOD = "mod";
    /**
     * Each unprefixed name here has a COLUMN_-prefixed twin below holding the identical string.
     * Both name the same column, so a rename has to change both.
     */
    public static final String VID = "vid";
    public static final String PID = "pid";
    public static final String PRODUCT_NAME = "product";
    public static final String PROTOCOL = "protocol";
    public static final String PACKAGE_UID = "puid";
    public static final String UID = "uid";
    public static final String FIRMWARE_VERSION = "fw_version";
    public static final String VERSION_MAJOR = "major_version";
    public static final String VERSION_MINOR = "minor_version";
    public static final String VENDOR = "vendor";
    public static final String LAST_ATTACH_TIME = "last_attach_time";
    public static final String LAST_DETACH_TIME = "last_detach_time";
    public static final String NUM_ATTACH = "num_attach";
    public static final String NUM_ATTACH_TODAY = "num_attach_today";
    public static final String NUM_DETACH_TODAY = "num_detach_today";
    public static final String CERTIFIED = "is_certified";
    public static final String APK = "apk";
    public static final String PERM = "perm";
    public static final String SETUP_COMPLETE = "setup_complete";
    public static final String USER_CONSENT = "has_user_consent";
    public static final String MANAGED_OTA_UPDATE = "update_managed_ota";

    public static final String COLUMN_MOD = "mod";
    public static final String COLUMN_VID = "vid";
    public static final String COLUMN_PID = "pid";
    public static final String COLUMN_PRODUCT_NAME = "product";
    public static final String COLUMN_PROTOCOL = "protocol";
    public static final String COLUMN_PUID = "puid";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_FIRMWARE_VERSION = "fw_version";
    public static final String COLUMN_VERSION_MAJOR = "major_version";
    public static final String COLUMN_VERSION_MINOR = "minor_version";
    public static final String COLUMN_VENDOR = "vendor";
    public static final String COLUMN_LAST_ATTACH_TIME = "last_attach_time";
    public static final String COLUMN_LAST_DETACH_TIME = "last_detach_time";
    public static final String COLUMN_NUM_ATTACH = "num_attach";
    public static final String COLUMN_NUM_ATTACH_TODAY = "num_attach_today";
    public static final String COLUMN_NUM_DETACH_TODAY = "num_detach_today";
    public static final String COLUMN_SETUP_COMPLETE = "setup_complete";
    public static final String COLUMN_USER_CONSENT = "has_user_consent";
    public static final String COLUMN_MANAGED_OTA_UPDATE = "update_managed_ota";

    /**
     * Mod Updater table columns and values
     */
    public static final String TABLE_MOD_INFO = "mod_table";
    public static final String COLUMN_UPDATE_LAST_CHECK_TIME = "last_update_check";
    public static final String COLUMN_UPDATE_URI = "update_uri";
    public static final String COLUMN_UPDATE_SIZE = "update_size";
    public static final String COLUMN_UPDATE_DETAILS = "update_details";
    public static final String COLUMN_UPDATE_VERSION = "update_version";
    public static final String COLUMN_UPDATE_MANDATORY = "mandatory";
    public static final String COLUMN_UPDATE_LAST_IGNORED_RELEASE = "ignore_release";
    public static final String COLUMN_UPDATE_NUM_IGNORE = "num_ignore";
    public static final String COLUMN_UPDATE_MIN_BATTERY_PERCENTAGE = "update_batt";
    public static final String COLUMN_UPDATE_AUTO_INSTALL = "auto_install";
    public static final String COLUMN_UPDATE_STATUS = "update_status";
    public static final String COLUMN_UPDATE_FAIL_CODE = "update_fail_code";
    public static final String COLUMN_UPDATE_RETRY_PHASE = "update_retry_phase";

    /**
     * Same strings as the COLUMN_UPDATE_* constants above. Either set names the same column.
     */
    public static final String UPDATE_LAST_CHECK_TIME = "last_update_check";
    public static final String UPDATE_URI = "update_uri";
    public static final String UPDATE_SIZE = "update_size";
    public static final String UPDATE_DETAILS = "update_details";
    public static final String UPDATE_VERSION = "update_version";
    public static final String UPDATE_MANDATORY = "mandatory";
    public static final String UPDATE_LAST_IGNORED_RELEASE = "ignore_release";
    public static final String UPDATE_NUM_IGNORE = "num_ignore";
    public static final String UPDATE_MIN_BATTERY_PERCENTAGE = "update_batt";
    public static final String UPDATE_AUTO_INSTALL = "auto_install";
    public static final String UPDATE_STATUS = "update_status";
    public static final String UPDATE_FAIL_CODE = "update_fail_code";
    public static final String UPDATE_RETRY_PHASE = "update_retry_phase";

    // This is used as COLUMN_UPDATE_STATUS value when mod update info is new and invalid.
    public static final int UPGRADE_DB_STATE_INIT = 0;
    // This is used as COLUMN_UPDATE_STATUS value when mod update info is available and valid.
    public static final int UPGRADE_DB_STATE_UPDATE_AVAILABLE = 1;
    // This is used as COLUMN_UPDATE_STATUS value when mod update is being downloaded.
    public static final int UPGRADE_DB_STATE_DOWNLOAD_IN_PROGRESS = 2;
    // This is used as COLUMN_UPDATE_STATUS value when mod update has been downloaded.
    public static final int UPGRADE_DB_STATE_DOWNLOAD_DONE = 3;
    // This is used as COLUMN_UPDATE_STATUS value when mod update is being installed.
    public static final int UPGRADE_DB_STATE_INSTALL_IN_PROGRESS = 4;
    // This is used as COLUMN_UPDATE_STATUS value when mod update has been successfully installed.
    public static final int UPGRADE_DB_STATE_INSTALL_DONE = 5;
    // This is used as COLUMN_UPDATE_STATUS value when mod update install has failed.
    public static final int UPGRADE_DB_STATE_INSTALL_FAIL = 6;
    // This is used as COLUMN_UPDATE_STATUS value when mod update download has failed.
    public static final int UPGRADE_DB_STATE_DOWNLOAD_FAIL = 7;
    // This is used as COLUMN_UPDATE_STATUS value when download is waiting for network.
    public static final int UPGRADE_DB_STATE_DOWNLOAD_WAITING_FOR_NETWORK = 8;
    // This is used as COLUMN_UPDATE_STATUS value when download is waiting for storage to be ready.
    public static final int UPGRADE_DB_STATE_DOWNLOAD_WAITING_FOR_SPACE = 9;
    // This is used as COLUMN_UPDATE_STATUS value when mod update is in recovery phase.
    public static final int UPGRADE_DB_STATE_RECOVERY = 10;
    // This is used as COLUMN_UPDATE_STATUS value when install is waiting for battery level to be
    // restored to required levels
    public static final int UPGRADE_DB_STATE_INSTALL_WAITING_FOR_BATTERY = 11;
    // This is used as COLUMN_UPDATE_STATUS value when recovery is waiting for battery level to be
    // restored to required levels
    public static final int UPGRADE_DB_STATE_RECOVERY_WAITING_FOR_BATTERY = 12;

    /**
     * Possible values for {@link #COLUMN_UPDATE_RETRY_PHASE}
     */
    // This is used as COLUMN_UPDATE_RETRY_PHASE value when mod update retry was not done.
    public static final int RETRY_UPDATE_NONE = 0;
    // This is used as COLUMN_UPDATE_RETRY_PHASE value when mod update retry is being done using
    // original package.
    public static final int RETRY_UPDATE_ORIGINAL_PACKAGE = 1;
    // This is used as COLUMN_UPDATE_RETRY_PHASE value when mod update retry is being done using
    // recovery package.
    public static final int RETRY_UPDATE_RECOVERY_PACKAGE = 2;
    // This is used as COLUMN_UPDATE_RETRY_PHASE value when mod update retry is being done by
    // downloading the package again.
    public static final int RETRY_UPDATE_RE_DOWNLOAD = 3;

    /**
     * Selection clauses
     */
    public static final String EXCLUDE_BY_UPDATE_STATUS = COLUMN_UPDATE_STATUS + "!=?";
    /**
     * Takes one selection argument, the status as a string, e.g. "1" for
     * UPGRADE_DB_STATE_UPDATE_AVAILABLE.
     */
    public static final String SELECT_BY_UPDATE_STATUS = COLUMN_UPDATE_STATUS + "=?";
    /**
     * Expands to "vid=? and pid=?". Selection arguments bind in that order, vid first.
     */
    public static final String SELECT_BY_VID_PID = VID + "=? and " + PID + "=?";
    /**
     * Expands to "vid=? and pid=? and uid=?" and needs three arguments in that order.
     */
    public static final String SELECT_BY_VID_PID_UID = VID + "=? and " + PID + "=?" + " and " + UID + "=?";

    public static final String SELECT_BY_UID = UID + "=?";
    /**
     * Differs in case from COLUMN_ID ("_id"). It matches that column only where column names are
     * compared without regard to case, as SQLite does.
     */
    public static final String SELECT_BY_ID = "_ID=?";

    /**
     * Protocol attributes column names
     */
    public static final String TABLE_CPORT_INFO = "cport_table";
    /**
     * Expands to "mod_table LEFT JOIN cport_table ON cport_table.mod=mod_table._id". The left join
     * keeps a mod with no cport rows, with null in those columns, and repeats the mod row once for
     * each matching cport row.
     */
    public static final String VIEW_MOD_INFO =
            TABLE_MOD_INFO + " LEFT JOIN " + TABLE_CPORT_INFO + " ON " + TABLE_CPORT_INFO + "." +
                    MOD + "=" + TABLE_MOD_INFO + "." + COLUMN_ID;

    /**
     * Certified Mod Table
     */
    public static final String TABLE_CERTIFIED_MOD = "cert_mod";
    /**
     * Same strings as CERTIFIED and APK above.
     */
    public static final String COLUMN_CERTIFIED = "is_certified";
    public static final String COLUMN_APK = "apk";

    /**
     * UID to Capability map table
     */
    public static final String TABLE_UID_PERMS = "uid_perms";
    /**
     * Same string as PERM above.
     */
    public static final String COLUMN_PERM = "perm";

    /**
     * Query parameter
     */
    public static final String QUERY_PARAM_GROUP_BY = "GROUP_BY";

    /**
     * Date format
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mmZ";
}
