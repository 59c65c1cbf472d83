/*
 * Device details for an OTA request that add carrier, manufacturer, language, country and region
 * to DeviceInfo. Setters return this so calls chain. Only manufacturer and language have getters
 * here.
 */
package com.motorola.otalibrary.shared.context.ota;

import com.google.gson.annotations.SerializedName;
import com.motorola.otalibrary.shared.DeviceInfo;

public class OtaDeviceInfo extends DeviceInfo {

    private String carrier;
    private String manufacturer;
    /**
     * Under Gson this field is written and read under the key userLanguage rather than language,
     * so renaming the field keeps the wire format.
     */
    @SerializedName("userLanguage")
    private String language;
    private String country;
    private String region;

    /**
     * Example: new OtaDeviceInfo().setCarrier(c).setCountry(x) sets both fields and yields the
     * same instance.
     */
    public OtaDeviceInfo setCarrier(String carrier) {
        this.carrier = carrier;
        return this;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public OtaDeviceInfo setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public OtaDeviceInfo setLanguage(String language) {
        this.language = language;
        return this;
    }

    public OtaDeviceInfo setCountry(String country) {
        this.country = country;
        return this;
    }

    public OtaDeviceInfo setRegion(String region) {
        this.region = region;
        return this;
    }
}
