/*
 * Builds the on-device paths for a downloaded update package and its CRC file, chooses by free
 * space whether the package is stored on the cache or the data partition, and clears the stored
 * download state. The stored package download location ties these steps together.
 * setPackageDownloadLocation writes it, getLocalPath and getLocalCRCPath read it to pick a
 * directory, and cleanupPrefs clears it. Because cleanupFiles builds its paths from that setting,
 * the setting must still be in place when cleanupFiles runs.
 */
package com.motorola.otalibrary.utils;

import com.motorola.otalibrary.env.ApplicationEnv;
import com.motorola.otalibrary.settings.OtaSettingsUtil;

import java.io.File;

public class FileUtils {

    public static final String DATA = "data";
    public static final String CACHE = "cache";
    public static final String EXT_ALT_OK = ".success";
    public static final String EXT_ALT_FAIL = ".failure";
    public static final String EXT = ".zip";
    public static final String EXT_OK = ".zip.success";
    public static final String EXT_FAIL = ".zip.failure";
    public static final String EXT_CRC = ".crc";
    public static final int MEGABYTE = 1024 * 1024;
    /**
     * Package directory on data partition
     */
    private static final String PACKAGE_DOWNLOAD_PATH = "download";

    /**
     * Result of setPackageDownloadLocation. OK means a location was stored; each failure code
     * names the partition reported as lacking room.
     */
    public enum ReturnCode {
        OK,
        PACKAGE_PATH_FAIL_CACHE,
        PACKAGE_PATH_FAIL_DATA
    };

    /**
     * Ignores its argument and returns a fixed root. The trailing slash lets callers append a file
     * name directly.
     */
    public static final String getCacheDirectory(ApplicationEnv applicationEnv) {
        return "/cache/";
    }

    public static final String getDataDirectory(ApplicationEnv applicationEnv) {
        return "/data/";
    }

    /**
     * Only the exact value DATA selects the data partition's download subdirectory, joined with
     * "/". Any other stored value, including null, falls back to the cache root. For example,
     * version "1.2" gives "/cache/1.2.zip".
     */
    public static final String getLocalPath(ApplicationEnv applicationEnv,
            OtaSettingsUtil settings, String version) {
        String path;
        if ((DATA.equals(settings.getPackageDownloadLocation()))) {
            path = applicationEnv.getUtilities().getDataDirectory(PACKAGE_DOWNLOAD_PATH)
                    + "/" + version + EXT;
        } else {
            path = FileUtils.getCacheDirectory(applicationEnv) + version + EXT;
        }
        return path;
    }

    /**
     * Uses the same directory rule as getLocalPath, so the ".crc" file always sits beside its
     * ".zip" package.
     */
    public static final String getLocalCRCPath(ApplicationEnv applicationEnv,
            OtaSettingsUtil settings, String version) {
        String path;

        if ((DATA.equals(settings.getPackageDownloadLocation()))) {
            path = applicationEnv.getUtilities().getDataDirectory(PACKAGE_DOWNLOAD_PATH)
                    + "/" + version + EXT_CRC;
        } else {
            path = FileUtils.getCacheDirectory(applicationEnv) + version + EXT_CRC;
        }
        return path;
    }

    /**
     * File.length() returns 0 for a file that does not exist, so a missing file reads as empty.
     */
    public static final long getFileSize(String filename) {
        return new File(filename).length();
    }

    /**
     * The delete results are ignored, so a file that is already missing is skipped silently.
     */
    public static void cleanupFiles(ApplicationEnv applicationEnv, OtaSettingsUtil settings,
            String version) {
        String localPath = getLocalPath(applicationEnv, settings, version);
        File f = new File(localPath);
        f.delete();

        localPath = getLocalCRCPath(applicationEnv, settings, version);
        f = new File(localPath);
        f.delete();
    }

    public static boolean isSpaceAvailable(ApplicationEnv applicationEnv, long fileSize) {
        return applicationEnv.getUtilities().isSpaceAvailable(getCacheDirectory(applicationEnv),
                fileSize);
    }

    /**
     * Same check as isSpaceAvailable, but against the data root instead of the cache root.
     */
    public static boolean isSpaceAvailableData(ApplicationEnv applicationEnv, long fileSize) {
        return applicationEnv.getUtilities().isSpaceAvailable(getDataDirectory(applicationEnv),
                fileSize);
    }

    /**
     * Resets the stored download and upgrade state, including the package download location, and
     * then drops any pending Wi-Fi discovery registration.
     */
    public final static void cleanupPrefs(ApplicationEnv applicationEnv, OtaSettingsUtil settings) {
        settings.clearServiceControlResponse();
        settings.clearOriginalContentInfo();
        settings.clearDownloadDescriptor();
        settings.clearStatusVerify();
        settings.clearUpgradeAttemptCount();
        settings.clearDownloadRetries();
        settings.clearExceptionDownloadRetries();
        settings.clearPackageDownloadLocation();
        settings.clearDescriptorReason();
        settings.clearDestinationVersion();
        settings.clearDownloadPreference();
        settings.clearAuthScope();
        settings.clearDownloadAuthScope();
        cleanWifiDiscoveryTimer(applicationEnv, settings);
    }

    private static void cleanWifiDiscoveryTimer(ApplicationEnv applicationEnv,
            OtaSettingsUtil settings) {
        long lastSetTime = settings.getWiFiDiscoverTime();
        // A positive time means discovery was registered. Only then is the time removed and the
        // discovery registration dropped.
        if (lastSetTime > 0) {
            settings.removeWiFiDiscoverTime();
            applicationEnv.getUtilities().unRegisterWithWiFiDiscoveryManager();
        }
    }

    /**
     * Stores where the package should go for realSize bytes. On any failure code the stored
     * location is left unchanged.
     */
    public static ReturnCode setPackageDownloadLocation(ApplicationEnv applicationEnv, long realSize,
            OtaSettingsUtil settings, String version, String tmpDownloadLocation) {
        ReturnCode returnCode = ReturnCode.OK;
        boolean isCache = false;
        // Any path containing "cache" counts as a cache request; a null path goes the data route.
        if (tmpDownloadLocation != null && tmpDownloadLocation.contains(CACHE)) {
            isCache = true;
        }

        // A cache request tries cache first and then falls back to data.
        if (isCache) {
            if (isSpaceAvailable(applicationEnv, realSize)) {
                Logger.info(Logger.TAG, "packgeDownloadLocation set to cache");
                settings.setPackageDownloadLocation(CACHE);
            } else if (isSpaceAvailableData(applicationEnv, realSize)) {
                Logger.info(Logger.TAG, "packgeDownloadLocation set to data");
                settings.setPackageDownloadLocation(DATA);
            } else {
                long mCacheSize = applicationEnv.getUtilities().getAvailableCacheSize();
                // If neither partition fits, the result is FAIL_DATA when data was already the
                // stored location or the package exceeds the available cache. For example, 500 MB
                // against 300 MB of cache gives FAIL_DATA; otherwise it is FAIL_CACHE.
                if (DATA.equals(settings.getPackageDownloadLocation())
                        || realSize > mCacheSize) {
                    returnCode = ReturnCode.PACKAGE_PATH_FAIL_DATA;
                } else {
                    returnCode = ReturnCode.PACKAGE_PATH_FAIL_CACHE;
                }
            }
        } else {
            // A non-cache request never tries the cache partition.
            if (isSpaceAvailableData(applicationEnv, realSize)) {
                Logger.info(Logger.TAG, "packgeDownloadLocation set to data");
                settings.setPackageDownloadLocation(DATA);
            } else {
                returnCode = ReturnCode.PACKAGE_PATH_FAIL_DATA;
            }
        }

        return returnCode;
    }
    
}
