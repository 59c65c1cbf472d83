package com.motorola.otalibrary.shared;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds information about the Android Device
 */

public abstract class DeviceInfo {

	private String model;
	private String softwareVersion;
	
	/**
	 * @return Model of the device.
	 */
	public String getModel() {
		return this.model;
	}
	
	/**
	 * @param model of the device.
	 */
	public DeviceInfo setModel(String model) {
		this.model = model;
		return this;
	}

	/**
	 * @return softwareVersion of the device.
	 */
	public String getSoftwareVersionVersion() {
		return softwareVersion;
	}
	
	/**
	 * @param softwareVersion of the device.
	 */
	public DeviceInfo setSoftwareVersion(String softwareVersion) {
		this.softwareVersion = softwareVersion;
		return this;
	}

    /**
     * @param prettyPrint indicates whether JSON String should be pretty printed or not.
     * @return A JSON String representation of current DeviceInfo instance
     */
    public String toJsonString(boolean prettyPrint) {
        // Gson writes fields of the runtime subclass as well as model and softwareVersion.
        Gson gson = (prettyPrint == true) ? new GsonBuilder().setPrettyPrinting().create() :
                                            new Gson();
        return gson.toJson(this);
    }

    /**
     * @param deviceInfoString
     * @param type Type of subclass to instantiate and populate.
     * @return Returns appropriate DeviceInfo instance based on the
     * string representation passed.
     */
    public static <T extends DeviceInfo> T fromJsonString(String deviceInfoString, Class<T> type) {
        Gson gson = new Gson();
        return gson.fromJson(deviceInfoString, type);
    }
}
