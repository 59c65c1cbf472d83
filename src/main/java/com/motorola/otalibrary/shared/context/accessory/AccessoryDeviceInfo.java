/*
 * Device info for accessories, adding build type, language and manufacturer strings to DeviceInfo.
 * Setters return this so calls can be chained, as in new
 * AccessoryDeviceInfo().setBuildType(t).setLanguage(l).
 */
package com.motorola.otalibrary.shared.context.accessory;

import com.google.gson.annotations.SerializedName;
import com.motorola.otalibrary.shared.DeviceInfo;

public class AccessoryDeviceInfo extends DeviceInfo {

    private String buildType;
    /**
     * Gson reads and writes this field under the JSON name "userLanguage", not "language".
     */
    @SerializedName("userLanguage")
    private String language;
    private String manufacturer;

    public String getBuildType() {
        return this.buildType;
    }

    public AccessoryDeviceInfo setBuildType(final String buildType) {
        this.buildType = buildType;
        return this;
    }

    public String getLanguage() {
        return this.language;
    }

    public AccessoryDeviceInfo setLanguage(final String language) {
        this.language = language;
        return this;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public AccessoryDeviceInfo setManufacturer(final String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

}
