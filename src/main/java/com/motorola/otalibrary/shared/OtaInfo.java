package com.motorola.otalibrary.shared;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds device, extra and identity information for OTA requests
 */

public class OtaInfo {

    /**
     * Field names are the JSON keys. deviceInfo and extraInfo are declared with abstract types, so
     * fromJsonString only accepts input where they are absent or null.
     */
    private String id;
    private String idType;
    private String context;
    private String contextKey;
    private DeviceInfo deviceInfo;
    private ExtraInfo extraInfo;
    private IdentityInfo identityInfo;
    private long pollingInterval;
    
    public OtaInfo() {
    	
    }
    
    /**
     * Leaves pollingInterval at 0. id and idType come last, after the info objects.
     */
    public OtaInfo(String context, String contextKey, DeviceInfo deviceInfo,
            ExtraInfo extraInfo, IdentityInfo identityInfo, String id, String idType) {
        super();
        this.context = context;
        this.contextKey = contextKey;
        this.deviceInfo = deviceInfo;
        this.extraInfo = extraInfo;
        this.identityInfo = identityInfo;
        this.id = id;
        this.idType = idType;        
    }

    /**
     * Context defines the namespace or category of the DeviceID
     * 
     * @return context
     */
    public String getContext() {
        return context;
    }
    /**
     * Context defines the namespace or category of the DeviceID
     * @param context
     */
    public OtaInfo setContext(String context) {
    	this.context = context;
    	return this;
    }
    /**
     * Context key defines the key for the namespace or category of the DeviceID
     * @return context key
     */
    public String getContextKey() {
        return contextKey;
    }
    /**
     * Context key defines the key for the namespace or category of the DeviceID
     * @param contextKey
     */
    public OtaInfo setContextKey(String contextKey) {
    	this.contextKey = contextKey;
    	return this;
    }

    /**
     * @return Returns the device information passed
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Sets the device information
     * @param deviceInfo
     */
    public OtaInfo setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        return this;
    }

    /**
     * @return Returns Extra information passed
     */
    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    /**
     * Sets the extra information
     * @param extraInfo
     */
    public OtaInfo setExtraInfo(ExtraInfo extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    /**
     * @return Returns Device ID
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the Device ID
     * @param id
     */
    public OtaInfo setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * @return Returns the Device ID type
     */
    public String getIdType() {
        return idType;
    }

    /**
     * Sets the Device ID type
     * @param idType
     */
    public OtaInfo setIdType(String idType) {
        this.idType = idType;
        return this;
    }

    /**
     * @return Returns polling interval for this OtaInfo context.
     */
    public long getPollingInterval() {
        return pollingInterval;
    }

    /**
     * Sets the polling interval for this OtaInfo context.
     * @param pollingInterval
     */
    public OtaInfo setPollingInterval(long pollingInterval) {
        this.pollingInterval = pollingInterval;
        return this;
    }

    /**
     * @param prettyPrint indicates whether JSON String should be pretty printed or not.
     * @return A JSON String representation of current OtaInfo instance
     */
    public String toJsonString(boolean prettyPrint) {
        // Nested info objects are written with their runtime subclass fields.
        Gson gson = (prettyPrint == true) ? new GsonBuilder().setPrettyPrinting().create() :
                                            new Gson();
        return gson.toJson(this);
    }

    /**
     * @param otaInfoJsonString String representation of the OtaInfo in Json
     * @return Returns an OtaInfo instance based on the JsonString representation
     */
    public static OtaInfo fromJsonString(String otaInfoJsonString) {
        // Returns null for null or empty input, and throws JsonSyntaxException on malformed JSON.
        Gson gson = new Gson();
        return gson.fromJson(otaInfoJsonString, OtaInfo.class);
    }
}
