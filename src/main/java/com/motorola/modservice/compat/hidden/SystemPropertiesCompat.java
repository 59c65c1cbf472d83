/*
 * Passes the key and default straight to SystemProperties.get, which returns the default when
 * unset.
 */
package com.motorola.modservice.compat.hidden;

import android.os.SystemProperties;

/**
 * Access to the hidden android.os.SystemProperties.
 */
public class SystemPropertiesCompat {

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
