/*
 * Names the supported contexts and converts between them and their lowercase string form.
 */
package com.motorola.otalibrary.shared.context;

public enum ContextType {

    ACCESSORY,
    OTA,
    UNKNOWN;

    public String value() {
        return name().toLowerCase();
    }

    /**
     * The match on value() is case-sensitive: "ota" gives OTA, while "OTA", null or any unmatched
     * string gives UNKNOWN.
     */
    public static ContextType fromValue(final String v) {
        ContextType type = UNKNOWN;

        ContextType[] possibles = ContextType.values();
        for (ContextType possible : possibles) {
            if (possible.value().equals(v)) {
                type = possible;
                break;
            }
        }

        return type;
    }

}
