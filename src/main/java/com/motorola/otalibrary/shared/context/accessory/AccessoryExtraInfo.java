/*
 * Extra info for accessories that describes the host they connect to: brand, manufacturer, model,
 * software version and a minimum SDK version, all held as plain strings. Each setter returns this,
 * so all values can be set in one chained expression. Nothing is checked or converted when a value
 * is set.
 */
package com.motorola.otalibrary.shared.context.accessory;

import com.motorola.otalibrary.shared.ExtraInfo;

public class AccessoryExtraInfo extends ExtraInfo {

    private String hostBrand;
    private String hostManufacturer;
    private String hostModel;
    private String hostSoftwareVersion;
    /**
     * Kept as a String, so this class never parses it or compares it as a number.
     */
    private String minimumSdkVersion;

    public String getHostBrand() {
        return this.hostBrand;
    }

    public AccessoryExtraInfo setHostBrand(final String hostBrand) {
        this.hostBrand = hostBrand;
        return this;
    }

    public String getHostManufacturer() {
        return this.hostManufacturer;
    }

    public AccessoryExtraInfo setHostManufacturer(final String hostManufacturer) {
        this.hostManufacturer = hostManufacturer;
        return this;
    }

    public String getHostModel() {
        return this.hostModel;
    }

    public AccessoryExtraInfo setHostModel(final String hostModel) {
        this.hostModel = hostModel;
        return this;
    }

    public String getHostSoftwareVersion() {
        return this.hostSoftwareVersion;
    }

    public AccessoryExtraInfo setHostSoftwareVersion(final String hostSoftwareVersion) {
        this.hostSoftwareVersion = hostSoftwareVersion;
        return this;
    }

    public String getMinimumSdkVersion() {
        return this.minimumSdkVersion;
    }

    public AccessoryExtraInfo setMinimumSdkVersion(final String minimumSdkVersion) {
        this.minimumSdkVersion = minimumSdkVersion;
        return this;
    }

}
