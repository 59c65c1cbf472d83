/*
 * Supplies the runtime environment for the OTA library on Android. It keeps a database path and a
 * Context, creates and holds one current Database at a time, and gives out a single Utilities
 * object built at construction. Utilities answers storage questions through StatFs, each one as a
 * block count times the block size. It also turns the active connection into a network label,
 * verifies update packages with RecoverySystem, and schedules work on the service's shared
 * executor. Most other Utilities methods hand their arguments to OtaLibraryUtils, adding the
 * Context where that call takes one. Call createDatabase before getDatabase; closeDatabase ends
 * that database's lifetime.
 */
package com.motorola.otalibrary.env;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.CheckResponse;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.utils.FrameworkDeps;
import com.motorola.otalibrary.utils.NetworkUtils;
import com.motorola.otalibrary.utils.OtaLibraryUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class ApplicationEnvImpl implements ApplicationEnv {
    /**
     * Path given to each DataBaseImpl that createDatabase builds.
     */
    private final String _dbpath;
    private final Context _context;
    private final ApplicationEnv.Utilities _utilities;
    /**
     * Current database. It is null until createDatabase runs and null again after closeDatabase,
     * so getDatabase returns null in both states.
     */
    private Database _db = null;

    ApplicationEnvImpl(String path, Context context) {
        _dbpath = path;
        _context = context;
        // Utilities is an inner class, so it reads _context from this instance. It is built once,
        // so every getUtilities call returns the same object.
        _utilities = new Utilities();
    }

    public ApplicationEnv.Utilities getUtilities() {
        return _utilities;
    }

    public Database createDatabase() {
        // Assigns and returns in one step. The new instance is what getDatabase returns until
        // closeDatabase clears it.
        return (_db = new DataBaseImpl(_dbpath, _context));
    }

    public Database getDatabase() {
        return _db;
    }

    public void closeDatabase() {
        if (_db != null) {
            _db.close();
            // Clearing the field makes a second closeDatabase call do nothing and makes
            // getDatabase return null afterwards.
            _db = null;
        }
    }

    class Utilities implements ApplicationEnv.Utilities {
        public void sendInternalNotification(String version, String type, String result, String deviceId) {
            OtaLibraryUtils.sendInternalNotification(_context, version, type, result, deviceId);
        }

        public void sendStartDownloadNotification(String deviceId, String version) {
            OtaLibraryUtils.sendStartDownloadNotification(_context, deviceId, version);
        }

        public boolean isSpaceAvailable(String folder, long size) {
            // StatFs describes the filesystem that contains folder, not the folder alone, so any
            // path on the same partition gives the same answer.
            StatFs statFs = new StatFs(folder);
            long availableBlocks = statFs.getAvailableBlocksLong();
            long blockSize = statFs.getBlockSizeLong();

            // Counts only blocks available to apps. For example, 1000 available blocks of 4096
            // bytes give 4,096,000 bytes, so a size of 5,000,000 returns false and a size of
            // 4,096,000 returns true.
            long spaceAvailable = availableBlocks * blockSize;
            return spaceAvailable >= size;
        }

        /**
         * Returns normally when the package's signature verifies. When it doesn't, RecoverySystem
         * throws a GeneralSecurityException, which reaches the caller unchanged.
         */
        public void verifyPackage(File file) throws Exception {
            // No progress listener; the system's default certificate store is used.
            android.os.RecoverySystem.verifyPackage(file, null, null);
        }

        public String readTextFile(java.io.File file, int max, String ellipsis) throws java.io.IOException {
            return FrameworkDeps.readTextFile(file, max, ellipsis);
        }

        public void sendPollIntent() {
            OtaLibraryUtils.sendPollIntent(_context);
        }

        /**
         * Each size in the summary comes from a fresh StatFs query. The summary is appended
         * directly after reason with no separator, or returned alone when reason is null.
         */
        public String addExtraPhoneInfo(String reason, Boolean includeBatteryPercentage) {
            StringBuilder sb = new StringBuilder();
            String cacheSize = "Total Cache size: " + getTotalCacheSize()
                    + " bytes.Available Cache size: " + getAvailableCacheSize()
                    + " bytes.Total Data partition size: " + getTotalDataPartitionSize()
                    + " bytes.Available Data size: " + getAvailableDataPartitionSize()
                    + getAvailableSize(Environment.getDataDirectory().toString())
                    + " bytes; Total System size: "
                    + getTotalSize(Environment.getRootDirectory().toString())
                    + " bytes; Available System size: "
                    + getAvailableSize(Environment.getRootDirectory().toString()) + " bytes";

            sb.append(cacheSize);
            if (reason == null) {
                reason = sb.toString();
            } else {
                reason = reason + sb.toString();
            }
            return reason;
        }

        /**
         * Appends the label after reason with one space between them, or returns the label alone
         * when reason is null. For example, reason "Check" with network "WIFI" gives "Check
         * Network type: WIFI".
         */
        public String addExtraNetworkInfo(String network, String reason) {
            String networStr = "Network type: " + network;
            if (reason == null) {
                reason = networStr;
            } else {
                reason = reason + " " + networStr;
            }
            return reason;
        }

        /**
         * Total bytes on the download cache partition: total block count times block size,
         * including blocks not available to apps.
         */
        public long getTotalCacheSize() {
            StatFs statFs = new StatFs(android.os.Environment.getDownloadCacheDirectory().toString());
            long totalBlocks = statFs.getBlockCountLong();
            long blockSize = statFs.getBlockSizeLong();

            long spaceTotal = totalBlocks * blockSize;
            return spaceTotal;
        }

        /**
         * Bytes on the download cache partition that apps can still use.
         */
        public long getAvailableCacheSize() {
            StatFs statFs = new StatFs(android.os.Environment.getDownloadCacheDirectory().toString());
            long availableBlocks = statFs.getAvailableBlocksLong();
            long blockSize = statFs.getBlockSizeLong();

            long spaceAvailable = availableBlocks * blockSize;
            return spaceAvailable;
        }

        /**
         * Same calculation as the cache helper, applied to the data partition.
         */
        public long getAvailableDataPartitionSize() {
            StatFs statFs = new StatFs(android.os.Environment.getDataDirectory().toString());
            long availableBlocks = statFs.getAvailableBlocksLong();
            long blockSize = statFs.getBlockSizeLong();

            long spaceAvailable = availableBlocks * blockSize;
            return spaceAvailable;
        }

        public long getTotalDataPartitionSize() {
            StatFs statFs = new StatFs(android.os.Environment.getDataDirectory().toString());
            long totalBlocks = statFs.getBlockCountLong();
            long blockSize = statFs.getBlockSizeLong();

            long spaceTotal = totalBlocks * blockSize;
            return spaceTotal;
        }

        /**
         * General form of the fixed-partition helpers above, for any path. addExtraPhoneInfo uses
         * it, with getAvailableSize, for the system root directory.
         */
        public long getTotalSize(String directory) {
            StatFs statFs = new StatFs(directory);
            long totalBlocks = statFs.getBlockCountLong();
            long blockSize = statFs.getBlockSizeLong();

            long spaceTotal = totalBlocks * blockSize;
            return spaceTotal;
        }

        public long getAvailableSize(String directory) {
            StatFs statFs = new StatFs(directory);
            long availableBlocks = statFs.getAvailableBlocksLong();
            long blockSize = statFs.getBlockSizeLong();

            long spaceAvailable = availableBlocks * blockSize;
            return spaceAvailable;
        }

        /**
         * Checks in a fixed order: Wi-Fi first, then a cellular link whose type is known. Roaming
         * is checked before the generation, so a roaming LTE link reports ROAMING, not CELL4G.
         */
        public String getNetwork() {
            ConnectivityManager connectivityManager = (ConnectivityManager) _context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager telManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkType;
            // Computed before the Wi-Fi check but read only in the cellular branch.
            String wanType = NetworkUtils.getWanTypeAsString(connectivityManager, telManager);
            if (NetworkUtils.isWifi(connectivityManager)) {
                networkType = NetworkUtils.networkType.WIFI.name();
            } else if (NetworkUtils.isWan(connectivityManager) && !("UNKNOWN".equals(wanType))) {
                if (NetworkUtils.isRoaming(connectivityManager)) {
                    networkType = NetworkUtils.networkType.ROAMING.name();
                } else {
                    if ("LTE".equals(wanType)) {
                        networkType = NetworkUtils.networkType.CELL4G.name();
                    } else if ("EHRPD".equals(wanType) ||
                            "HSPA".equals(wanType) ||
                            "HSPAPLUS".equals(wanType) ||
                            "HSDPA".equals(wanType) ||
                            "UMTS".equals(wanType)) {
                        networkType = NetworkUtils.networkType.CELL3G.name();
                    } else {
                        networkType = NetworkUtils.networkType.CELLULAR.name();
                    }
                }
            } else {
                networkType = NetworkUtils.networkType.UNKNOWN.name();
            }
            return networkType;
        }

        public void sendGetDescriptor(String version, String deviceId, String reason) {
            OtaLibraryUtils.sendGetDescriptor(_context, deviceId, version, reason);
        }

        public void registerWithWiFiDiscoveryManager(long wifiDiscoveryTime) {
            OtaLibraryUtils.registerWithWiFiDiscoveryManager(_context, wifiDiscoveryTime);
        }

        public void unRegisterWithWiFiDiscoveryManager() {
            OtaLibraryUtils.unRegisterWithWiFiDiscoveryManager(_context);
        }

        /**
         * Context.getDir creates the directory if it doesn't exist and returns its path.
         * MODE_PRIVATE keeps it readable only by this app.
         */
        public String getDataDirectory(String dirName) {
            return _context.getDir(dirName, Context.MODE_PRIVATE).toString();
        }

        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            // The command runs on the executor that OtaLibraryService exposes; the caller can
            // cancel it through the returned future.
            return OtaLibraryService.getScheduledExecutor().schedule(command, delay, unit);
        }

        public void sendCheckResponse(String deviceId, CheckReason checkReason,
                                      CheckResponse.ContentStatus contentStatus, CheckResponse.CheckErrorCode errorCode, ContentInfo info) {
            OtaLibraryUtils.sendCheckResponse(_context, deviceId, checkReason, contentStatus, errorCode, info);
        }

        /**
         * Unlike the check-response and notification helpers, the download-status helpers don't
         * pass the Context.
         */
        public void sendUpdateDownloadStatusError(String deviceId, String version, DownloadInfo.DownloadErrorCode errorCode) {
            OtaLibraryUtils.sendUpdateDownloadStatusError(deviceId, version, errorCode);
        }

        public void sendUpdateDownloadStatusError(String deviceId, String version, DownloadInfo.DownloadErrorCode errorCode, ContentInfo info) {
            OtaLibraryUtils.sendUpdateDownloadStatusError(deviceId, version, errorCode, info);
        }

        public void sendUpdateDownloadStatusSuccess(String deviceId, String version, long size, String location, ContentInfo info) {
            OtaLibraryUtils.sendUpdateDownloadStatusSuccess(deviceId, version, size, location, info);
        }

        public void sendUpdateDownloadStatusDeferred(String deviceId, String version) {
            OtaLibraryUtils.sendUpdateDownloadStatusDeferred(deviceId, version);
        }

        public void sendUpdateDownloadStatusSuspended(String deviceId, String version, DownloadInfo.DownloadErrorCode errorCode, long received, long total, ContentInfo info) {
            OtaLibraryUtils.sendUpdateDownloadStatusSuspended(deviceId, version, errorCode, received, total, info);
        }

        public void sendUpdateDownloadStatusProgress(String deviceId, String version, long received, long total, String location) {
            OtaLibraryUtils.sendUpdateDownloadStatusProgress(deviceId, version, received, total, location);
        }
    }
}
