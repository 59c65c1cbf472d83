/*
 * Holds the library's permission name, the same string as Permissions.
 */
package com.motorola.otalibrary;

public final class Manifest {
    public static final class permission {
        public static final String INTERACT_OTA_LIBRARY="com.motorola.otalibrary.Permissions.INTERACT_OTA_LIBRARY";
    }
}
