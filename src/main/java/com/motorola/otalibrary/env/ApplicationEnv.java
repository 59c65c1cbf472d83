/*
 * Declares the environment that the OTA library runs against: a persistent Database and a
 * Utilities object. Utilities sends check, download and internal results to clients, reports
 * storage and network state, and schedules tasks. Database keeps registered devices, per-version
 * content descriptors and a status log, and exposes their rows through the read-only views Device,
 * Status and Descriptor. Most methods identify devices and versions by plain Strings, so the
 * compiler cannot catch arguments passed in the wrong order.
 */
package com.motorola.otalibrary.env;

import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.CheckResponse;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DeviceInfo;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.shared.ExtraInfo;
import com.motorola.otalibrary.shared.State;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The three initiator codes are the distinct values 1, 2 and 3, so comparing a value against these
 * constants is unambiguous.
 */
public interface ApplicationEnv {
    public final static int clientInitiated = 1;
    public final static int PollingInitiated = 2;
    public final static int serverInitiated = 3;

    //methods
    public Database createDatabase();
    public Database getDatabase();
    public void closeDatabase();
    public Utilities getUtilities();

    /**
     * Outbound services for the library; each send method takes the device id and version as
     * Strings, not typed ids.
     */
    public interface Utilities {
        // package handling
        public void verifyPackage(File file) throws Exception;

        // use cases
        public void sendGetDescriptor(String version, String deviceId, String reason);
        /**
         * Carries both a content status and an error code, along with the content info, in one
         * check result.
         */
        public void sendCheckResponse(String deviceId, CheckReason checkReason, 
                                      CheckResponse.ContentStatus contentStatus, 
                                      CheckResponse.CheckErrorCode checkErrorCode, 
                                      ContentInfo contentInfo);
        public void sendStartDownloadNotification(String deviceId, String version);
        /**
         * Overloads of sendUpdateDownloadStatusError differ only by the trailing ContentInfo, so a
         * three-argument call resolves to the shorter form.
         */
        public void sendUpdateDownloadStatusError(String deviceId, 
                                                  String version, 
                                                  DownloadInfo.DownloadErrorCode downloadErrorCode,
                                                  ContentInfo contentInfo);
        public void sendUpdateDownloadStatusError(String deviceId, 
                								  String version, 
                                                  DownloadInfo.DownloadErrorCode downloadErrorCode);
        public void sendUpdateDownloadStatusDeferred(String deviceId, String version);
        public void sendUpdateDownloadStatusSuccess(String deviceId, 
                                                    String version, 
                									long packageSize, 
                                                    String downloadPath,
                                                    ContentInfo contentInfo);
        /**
         * The byte pair describes partial progress; for example, bytecount 400 with
         * totalPackageBytes 1000 means 40 percent was received before the suspension.
         */
        public void sendUpdateDownloadStatusSuspended(String deviceId, 
                                                      String version, 
                                                      DownloadInfo.DownloadErrorCode downloadErrorCode,
                     				   long bytecount,
                     				   long totalPackageBytes,
                     				   ContentInfo contentInfo);
        /**
         * Carries the same byte pair as the suspended form, plus the download path, but no
         * ContentInfo.
         */
        public void sendUpdateDownloadStatusProgress(String deviceId, 
                                                     String version, 
                                                     long bytecount, 
                                                     long totalPackageBytes,
                                                     String downloadPath);
        
        /**
         * Parameter order is version, type, result, deviceId, unlike the other send methods, which
         * put deviceId first; a swapped call still compiles.
         */
        public void sendInternalNotification(String version, String type, String result, String deviceId);
        
        public String getDataDirectory(String dir); //get data directory
        public String getNetwork(); //returns current network Wifi or Cellular
        public boolean isSpaceAvailable(String folder, long size); //To check if there's enough space in data partition
        public String readTextFile(File file, int max, String ellipsis) throws IOException;

        /**
         * The three size queries each return a long; the unit is set by the implementation.
         */
        public long getTotalCacheSize(); //returns total cache size to check for freespace
        public long getAvailableCacheSize(); //returns available cache size for download
        public long getAvailableDataPartitionSize(); //returns available DATA partition
        
        public void sendPollIntent(); //Intent to request PollingManagerService for polling list
        
        String addExtraNetworkInfo(String network, String reason);
        String addExtraPhoneInfo(String extra, Boolean isRoaming);
        
        //OTA Failure recovery in WiFi only situations
        public void unRegisterWithWiFiDiscoveryManager();
        public void registerWithWiFiDiscoveryManager(long wifiDiscoveryTime);
        
        /**
         * Has the same shape as ScheduledExecutorService.schedule: the delay is read in the given
         * unit, and a future is returned to the caller.
         */
        public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);
    }

    /**
     * Storage for devices, status history and descriptors; mutators report the outcome as a
     * boolean instead of throwing.
     */
    public interface Database {
        /**
         * Read view of one registered device row, including its polling schedule and stored
         * context.
         */
        public interface Device {
            // accessor methods for the columns
            public String getId();
            public String getIdType();
            public long getContentTimestamp();
            public DeviceInfo getDeviceInfo();
            public ExtraInfo getExtraInfo();
            public String getStatus();
            public String getVersion();
            public State getState();
            public String getTrackingId();
            public long getPollingTime();
            public long getPollingInterval();
            public String getCdsContextKey();
            public String getCdsContext();
            public String getReportingTags(); // List delimited by ;
        }
	    /**
	     * One entry of the status log; its int id is the key that remove_status takes.
	     */
	    public interface Status {
            int getId();
            String getDeviceId();
            long getTime();
            String getSrcVersion();
            String getDestVersion();
            String getReportingTag();
            String getRepository();
            String getDeviceVersion();
            String getStatus();
            String getState();
            String getInfo();
            String getTrackingID();
        }

        /**
         * Per-version content metadata, with a dirty flag alongside its state.
         */
        public interface Descriptor {
            String getDeviceId();
            String getVersion();
            String getStatus();
            String getRepository();
            String getCheckReason();
            String getInfo();
            int getTime();

            ContentInfo getContentInfo();
            State getState();
            boolean isDirty();
        }
        
        //methods
        public void close();

        /**
         * addDevice and updateDevice take identical parameters, so this check decides which of the
         * two applies for a given id.
         */
        public boolean doesDeviceExist(String id);

        public boolean addDevice(String deviceId, String ctx, String ctxKey, DeviceInfo deviceInfo, ExtraInfo extraInfo, String idType, long pollingInterval);
        public boolean updateDevice(String deviceId, String ctx, String ctxKey, DeviceInfo deviceInfo, ExtraInfo extraInfo, String idType, long pollingInterval);        
        /**
         * The map pairs column names with new values, which allows several columns to change in
         * one call.
         */
        public boolean updateDevice(String id, Map<String, String> values);
        /**
         * Sets a single named column for every row on the given version.
         */
        public boolean update_column_vt(String column, String value, String version);
        public boolean removeDevice(String id);
        /**
         * Overload that records reporting tags, tracking id and content timestamp for one device.
         */
        public boolean updateDevice(String deviceId, String reportingTags, String trackingId, long contentTimestamp);
        public Device getDevice(String id);

        public List<Device> getDevices(String version); // (all devices on a given version)
        public List<Device> getAllDevices();
        public List<String> getVersions();

        /**
         * Per-device counterpart of setVersionState; both attach an info string to the new state.
         */
        public boolean setDeviceState(String deviceId, State state, String info);
        public boolean setVersionState(String version, State state, String info);
        /**
         * This overload differs from the next one only by the success flag. The trailing Strings
         * are positional, so swapping info, reportingTags, trackingId or deviceId compiles silently.
         */
        public boolean setState(String version, State state, boolean ok, String info, String reportingTags, String trackingId, String deviceId);
        public boolean setState(String version, State state, String info, String reportingTags, String trackingId, String deviceId);

        /**
         * Setter and getters for the polling schedule of one device id.
         */
        public boolean setPollingInterval(String id, long newPollingInterval);
        public long getPollingInterval(String id);
        public long getPollingTime(String id);

        // descriptor management
        public Descriptor getDescription(String version);

        /**
         * Most parameters are Strings in a fixed order. Location, addOnStatusInfo, reportingTags
         * and trackingId sit side by side, and a swap still compiles.
         */
        public boolean insert(String version,
        					  String repository, 
        					  ContentInfo contentInfo,
        					  String location,
        					  String addOnStatusInfo,
        					  String reportingTags,
        					  String trackingId,
        					  String deviceId,        					  
        					  long contentTimestamp,
        					  String cdsContext,
        					  String downloadDesc);        

        /**
         * Records a Notified row and then a failed Result row that carries the reason.
         */
        public void setStatus(String version,
				  ContentInfo contentInfo,
				  String repository,
				  String location,
				  String reason,
				  String addOnStatusInfo,
				  String reportingTags,
				  String trackingId,
				  String deviceId);

        /**
         * Lookup by a String id, or with no argument; the id field on Status itself is an int.
         */
        public Status get_status(String id);
        public Status get_status();
        public void clear_status();
        /**
         * Takes a version, not a device id; removeDevice removes devices.
         */
        public void remove(String version);
        public void remove_status(int id);
        
        /**
         * Returns an array, unlike the List-returning device getters.
         */
        public Status[] getAllStatus();

	}

}
