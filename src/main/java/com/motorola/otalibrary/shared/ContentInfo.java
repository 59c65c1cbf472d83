package com.motorola.otalibrary.shared;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds Information about the Content that is available to be updated
 */

public class ContentInfo {
	
	/**
	 * There is no constructor or setter. Instances come from fromJsonString, where Gson fills
	 * fields by name. Renaming a field changes its JSON key, and a missing key leaves null, 0 or
	 * false.
	 */
	private String upgradeNotification;
	private String preInstallNotes;
	private String postInstallNotes;
	private String postInstallFailureMessage;
	private String releaseNotes;
	/**
	 * Parsed as a signed 32-bit value, so a JSON number outside int range fails the parse.
	 */
	private int checksum;
	private String version;
	private String minVersion;
	private String minSdkVersion;
	private String targetSdkVersion;
	private long size;
	private boolean forced;
	private boolean serviceControlEnabled;
	private int serviceTimeoutSeconds;
	private boolean continueOnServiceError;
	private boolean wifiOnly;

	
	/**
	 * @return Pre-Download Text provided by upgrade server
	 */
	public String getPreDownloadText() {
		// Read from the upgradeNotification key, not from a key named after this getter.
		return upgradeNotification;
	}
	
	/**
	 * @return Pre-Install Text provided by upgrade server
	 */
	public String getPreInstallText() {
		return preInstallNotes;
	}
	
	/**
	 * @return Post-Install Success Text provided by upgrade server
	 */
	public String getUpdateSuccessText() {
		return postInstallNotes;
	}
	
	/**
	 * @return Post-Install Failure Text provided by upgrade server
	 */
	public String getUpdateFailureText() {
		return postInstallFailureMessage;
	}
	
	/**
	 * @return Release notes text provided by upgrade server
	 */
	public String getReleaseNotes() {
		return releaseNotes;
	}
	
	/**
	 * @return checksum as 32 bit integer
	 */
	public int getChecksum() {
		return checksum;
	}

	/**
	 * @return Upgrade version string
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return Minimal version from which this version can be upgraded
	 */
	public String getMinVersion() {
		return minVersion;
	}

	/**
	 * @return Minimal Sdk version that this version supports
	 */
	public String getMinSdkVersion() {
		return minSdkVersion;
	}

	/**
	 * @return Targeted Sdk version that this version is built upon.
	 */
	public String getTargetSdkVersion() {
		return targetSdkVersion;
	}

	/**
	 * @return size of the upgrade package
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @return true if ContentInfo has forced flag set to true, indicating that the upgrade
     *         is mandatory
	 */
	public boolean isForced() {
		return forced;
	}
	
	/**
	 * Indicates if services should be controlled
	 * 
	 * @return whether services should be controlled
	 */
	public boolean isServiceControlEnabled() {
		return this.serviceControlEnabled;
	}
	
	/**
	 * Returns the time allotted to services before issuing a forced stop
	 * 
	 * @return time until service force stop, in seconds
	 */
	public int getServiceTimeoutSeconds() {
		return this.serviceTimeoutSeconds;
	}

	/**
	 * Indicates if the update should continue if a service fails to stop
	 * 
	 * @return whether the update should continue on service failure
	 */
	public boolean isContinueOnServiceError() {
		return this.continueOnServiceError;
	}
	
	/**
	 * Indicates if download is possible only if there is a WIFI connection
	 * @return whether download is possible only on a WIFI connection
	 */
	
	public boolean isWifiOnly() {
		return this.wifiOnly;
	}

    /**
     * @param prettyPrint indicates whether JSON String should be pretty printed or not.
     * @return A JSON String representation of current ContentInfo
     */
    public String toJsonString(boolean prettyPrint) {
        // Plain Gson output leaves out null fields. Pretty printing only adds whitespace.
        Gson gson = (prettyPrint == true) ? new GsonBuilder().setPrettyPrinting().create() :
                                            new Gson();
        return gson.toJson(this);
    }

    /**
     * @param deviceInfoString
     * @param type Type of subclass to instantiate and populate.
     * @return Returns appropriate ContentInfo instance based on the
     * string representation passed.
     */
    public static <T extends ContentInfo> T fromJsonString(String deviceInfoString, Class<T> type) {
        // Returns null for null or empty input and throws JsonSyntaxException on malformed JSON.
        // Passing a subclass type also fills that subclass's fields.
        Gson gson = new Gson();
        return gson.fromJson(deviceInfoString, type);
    }
}
