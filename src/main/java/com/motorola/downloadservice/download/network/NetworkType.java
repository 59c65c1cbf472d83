/*
 * Maps telephony network type codes to named constants and back. Each constant carries its integer
 * code, and a lookup by code falls back to UNKNOWN.
 */
package com.motorola.downloadservice.download.network;

/**
 * The telephony radio technologies (TelephonyManager.NETWORK_TYPE_* codes).
 */
public enum NetworkType {
    UNKNOWN(0), GPRS(1), EDGE(2), UMTS(3), CDMA(4), EVDO_0(5), EVDO_A(6), RTT1X(7), HSDPA(8),
    HSUPA(9), HSPA(10), IDEN(11), EVDO_B(12), LTE(13), EHRPD(14), HSPAPLUS(15), GSM(16),
    /**
     * No constant holds code 19, so fromCode(19) returns UNKNOWN, as does any negative code or any
     * code above 20.
     */
    TD_SCDMA(17), IWLAN(18), NR(20);

    private final int code;

    NetworkType(int code) {
        this.code = code;
    }

    public int getNetworkTypeInt() {
        return code;
    }

    /**
     * A code without a constant gives UNKNOWN.
     */
    public static NetworkType fromCode(int code) {
        for (NetworkType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
