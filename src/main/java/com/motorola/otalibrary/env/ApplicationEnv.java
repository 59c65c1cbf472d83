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
 * Gives the library its storage through Database and its platform calls through Utilities.
 */
public interface ApplicationEnv {
    /**
     * Each of these values names a different initiator, so the three must stay distinct.
     */
    public final static int clientInitiated = 1;
    public final static int PollingInitiated = 2;
    public final static int serverInitiated = 3;

    //methods
    public Database createDatabase();
    public Database getDatabase();
    public void closeDatabase();
    public Utilities getUtilities();

    public interface Utilities {
        // package handling
        public void verifyPackage(File file) throws Exception;

        // use cases
        public void sendGetDescriptor(String action, String packageName, String deviceId);
        public void sendCheckResponse(String action, CheckReason status, 
                                      CheckResponse.ContentStatus contentStatus, 
                                      CheckResponse.CheckErrorCode checkErrorCode, 
                                      ContentInfo contentInfo);
        public void sendStartDownloadNotification(String deviceId, String contentInfo);
        /**
         * Of the two overloads, this one carries ContentInfo and the next one omits it.
         */
        public void sendUpdateDownloadStatusError(String deviceIdentifier, 
                                                  String packageName, 
                                                  DownloadInfo.DownloadErrorCode downloadErrorCode,
                                                  ContentInfo contentInfo);
        public void sendUpdateDownloadStatusError(String deviceIdentifier, 
                								  String packageName, 
                                                  DownloadInfo.DownloadErrorCode downloadErrorCode);
        public void sendUpdateDownloadStatusDeferred(String deviceIdentifier, String packageName);
        public void sendUpdateDownloadStatusSuccess(String deviceIdentifier, 
                                                    String packageName, 
                									long packageSize, 
                                                    String downloadPath,
                                                    ContentInfo contentInfo);
        /**
         * bytecount against totalPackageBytes gives progress; for example, 250 of 1000 bytes is
         * 25%.
         */
        public void sendUpdateDownloadStatusSuspended(String deviceIdentifier, 
                                                      String packageName, 
                                                      DownloadInfo.DownloadErrorCode downloadErrorCode,
                     				   long bytecount,
                     				   long totalPackageBytes,
                     				   ContentInfo contentInfo);
        public void sendUpdateDownloadStatusProgress(String deviceIdentifier, 
                                                     String packageName, 
                                                     long bytecount, 
                                                     long totalPackageBytes,
                                                     String downloadPath);
        
        public void sendInternalNotification(String deviceIdentifier, String contentInfo, String packageName, String versionInfo);
        
        public String getDataDirectory(String dir); //get data directory
        public String getNetwork(); //returns current network Wifi or Cellular
        public boolean isSpaceAvailable(String tag, long needsSpace); //To check if there's enough space in data partition
        public String readTextFile(File file, int maxlen, String encoding) throws IOException;

        public long getTotalCacheSize(); //returns total cache size to check for freespace
        public long getAvailableCacheSize(); //returns available cache size for download
        public long getAvailableDataPartitionSize(); //returns available DATA partition
        
        public void sendPollIntent(); //Intent to request PollingManagerService for polling list
        
        String addExtraNetworkInfo(String extra, String network);
        String addExtraPhoneInfo(String extra, Boolean isRoaming);
        
        //OTA Failure recovery in WiFi only situations
        public void unRegisterWithWiFiDiscoveryManager();
        public void registerWithWiFiDiscoveryManager(long cutoffTime);
        
        /**
         * The returned future lets a pending task be cancelled. The delay is read in the given
         * unit.
         */
        public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);
    }

    /**
     * Devices are keyed by the String id used across the add, update, remove and state calls. Most
     * writes report their outcome as a boolean.
     */
    public interface Database {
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

        public boolean doesDeviceExist(String id);

        /**
         * Adding and the matching updateDevice take identical argument lists, so a swapped call
         * still compiles.
         */
        public boolean addDevice(String id, String idType, String version, DeviceInfo deviceInfo, ExtraInfo extraInfo, String trackingId, long pollingTime);
        public boolean updateDevice(String id, String idType, String version, DeviceInfo deviceInfo, ExtraInfo extraInfo, String trackingId, long pollingTime);        
        public boolean updateDevice(String id, Map<String, String> values);
        public boolean update_column_vt(String idType, String id, String vt);
        public boolean removeDevice(String id);
        public boolean updateDevice(String id, String idType, String version, long pollingTime);
        public Device getDevice(String id);

        public List<Device> getDevices(String idType); // (all devices of a given idType)
        public List<Device> getAllDevices();
        public List<String> getVersions();

        public boolean setDeviceState(String id, State state, String version);
        public boolean setVersionState(String version, State state, String idType);
        /**
         * This overload differs from the next one only by the poll flag. The trailing Strings are
         * positional, so swapping status, repository or version compiles silently.
         */
        public boolean setState(String id, State state, boolean poll, String status, String repository, String version, String info);
        public boolean setState(String id, State state, String status, String repository, String version, String info);

        public boolean setPollingInterval(String id, long newPollingInterval);
        public long getPollingInterval(String id);
        public long getPollingTime(String id);

        // descriptor management
        public Descriptor getDescription(String foundIdType);

        /**
         * Most parameters are Strings in a fixed order. Status, repository, version and info sit
         * side by side, and a swap still compiles.
         */
        public boolean insert(String deviceId,
        					  String packageBlob, 
        					  ContentInfo contentInfo,
        					  String checkReason,
        					  String status,
        					  String repository,
        					  String version,
        					  String info,        					  
        					  long time,
        					  String versionfrom,
        					  String cdsContext);        

        /**
         * Here state is passed as a String, while setState takes a State.
         */
        public void setStatus(String deviceIdentifier,
				  ContentInfo contentInfo,
				  String repo,
				  String version,
				  String info,
				  String status,
				  String state,
				  String reportingTag,
				  String versionfrom);

        public Status get_status(String id);
        public Status get_status();
        public void clear_status();
        public void remove(String type);
        /**
         * Takes the int key from Status.getId, not a device id string.
         */
        public void remove_status(int id);
        
        public Status[] getAllStatus();

	}

}
