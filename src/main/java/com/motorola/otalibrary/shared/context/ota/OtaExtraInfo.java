/*
 * Extra build details for an OTA request: build type, carrier, fingerprint, brand and provisioned
 * time, all kept as strings. Each setter stores its argument as given, with no checks, and returns
 * this so calls can chain.
 */
package com.motorola.otalibrary.shared.context.ota;

import com.motorola.otalibrary.shared.ExtraInfo;

public class OtaExtraInfo extends ExtraInfo {

    private String buildType;
    private String carrier;
    private String fingerprint;
    private String brand;
    /**
     * Kept as a plain string, and this class enforces no time format.
     */
    private String provisionedTime;

    public OtaExtraInfo setBuildType(String buildType) {
        this.buildType = buildType;
        return this;
    }

    public OtaExtraInfo setCarrier(String carrier) {
        this.carrier = carrier;
        return this;
    }

    public OtaExtraInfo setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
        return this;
    }

    public OtaExtraInfo setBrand(String brand) {
        this.brand = brand;
        return this;
    }

    public OtaExtraInfo setProvisionedTime(String provisionedTime) {
        this.provisionedTime = provisionedTime;
        return this;
    }
}
