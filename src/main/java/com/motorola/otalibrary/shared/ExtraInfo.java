package com.motorola.otalibrary.shared;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * Holds Extra arbitrary information.
 */

public abstract class ExtraInfo {
    private String clientApp;
    /**
     * The JSON key is apkVersion, not the field name.
     */
    @SerializedName("apkVersion")
    private String clientAppVersion;
    /**
     * The key matches the field name. The annotation keeps the key fixed if the field is renamed.
     */
    @SerializedName("codeName")
    private String codeName;
    /**
     * Key pinned to releaseVersion, as with codeName.
     */
    @SerializedName("releaseVersion")
    private String releaseVersion;
    private String otaLibVersion;
    private String arbitraryExtraInfo;
    private String region;
    private String gmailId;
    private String customerId;

    /**
     * @return Returns an Identifier for the app that is using the library.
     */
    public String getClientApp() {
        return clientApp;
    }

    /**
     * Sets an Identifier for the app that is using the library.
     * 
     * @param clientApp
     */
    public ExtraInfo setClientApp(String clientApp) {
        this.clientApp = clientApp;
        return this;
    }

    /**
     * @return Returns Version of the App that is using the Lib.
     */
    public String getClientAppVersion() {
        return clientAppVersion;
    }

    /**
     * Sets Version of the App that is using the Lib.
     * 
     * @param clientAppVersion
     */
    public ExtraInfo setClientAppVersion(String clientAppVersion) {
        this.clientAppVersion = clientAppVersion;
        return this;
    }

    /**
     * @return Code name of the device
     */
    public String getCodeName() {
        return codeName;
    }

    /**
     * Sets Code name of the device
     * 
     * @param codeName
     */
    public ExtraInfo setCodeName(String codeName) {
        this.codeName = codeName;
        return this;
    }

    /**
     * @return Release version of the device
     */
    public String getReleaseVersion() {
        return releaseVersion;
    }

    /**
     * Sets Release version of the device
     * 
     * @param releaseVersion
     */
    public ExtraInfo setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
        return this;
    }

    /**
     * @return OtaLibrary version
     */
    public String getOtaLibVersion() {
        return otaLibVersion;
    }

    /**
     * Sets the OtaLibrary version
     * 
     * @param otaLibVersion
     */
    public ExtraInfo setOtaLibVersion(String otaLibVersion) {
        this.otaLibVersion = otaLibVersion;
        return this;
    }

    /**
     * @return Returns arbitrary token information passed.
     */
    public String getArbitraryExtraInfo() {
        return arbitraryExtraInfo;
    }

    /**
     * Unvalidated field for any info clients want to pass
     * 
     * @param arbitraryExtraInfo
     */
    public ExtraInfo setArbitraryExtraInfo(String arbitraryExtraInfo) {
        // Stored as given; nothing in this class checks its content.
        this.arbitraryExtraInfo = arbitraryExtraInfo;
        return this;
    }

    /**
     * @return Returns region information passed
     */
    public String getRegion() {
        return region;
    }

    /**
     * Sets the region information
     * 
     * @param region
     */
    public ExtraInfo setRegion(String region) {
        this.region = region;
        return this;
    }

    /**
     * @return Returns Customer ID information
     */
    public String getCustomerId() {
        return customerId;
    }

    /**
     * Sets Customer ID information
     * 
     * @param customerId
     */
    public ExtraInfo setCustomerId(String customerId) {
        this.customerId = customerId;
        return this;
    }

    /**
     * @return Returns GmailIDs associated with the device.
     */
    public String getGmailId() {
        return gmailId;
    }

    /**
     * Sets the GmailIDs
     * 
     * @param gmailId
     */
    public ExtraInfo setGmailId(String gmailId) {
        this.gmailId = gmailId;
        return this;
    }

    /**
     * @param prettyPrint indicates whether JSON String should be pretty printed or not.
     * @return A JSON String representation of current ExtraInfo instance
     */
    public String toJsonString(boolean prettyPrint) {
        // Gson writes the runtime subclass's fields as well as those declared here.
        Gson gson = (prettyPrint == true) ? new GsonBuilder().setPrettyPrinting().create() :
                                            new Gson();
        return gson.toJson(this);
    }

    /**
     * @param extraInfoString
     * @param type Type of subclass to instantiate and populate.
     * @return Returns appropriate ExtraInfo instance based on the
     * string representation passed.
     */
    public static <T extends ExtraInfo> T fromJsonString(String extraInfoString, Class<T> type) {
        // Returns null for null or empty input.
        Gson gson = new Gson();
        return gson.fromJson(extraInfoString, type);
    }
}
