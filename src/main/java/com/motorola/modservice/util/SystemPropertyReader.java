/*
 * Delegates straight to SystemPropertiesCompat.get with the same key and default.
 */
package com.motorola.modservice.util;

import com.motorola.modservice.compat.hidden.SystemPropertiesCompat;

/**
 * Reads a system property, or returns the given default when it is unset.
 */
public class SystemPropertyReader {

    public static String get(String key, String def) {
        return SystemPropertiesCompat.get(key, def);
    }
}
