/*
 * Callback for reporting a mod's status events, property values and property details with a result
 * code, each tagged with vendor id, product id, UUID and package name.
 */
package com.motorola.modservice;

import java.util.UUID;

interface ModStateCallback {
    void reportEvent(
        int vid, int pid, UUID uid,
        String packageName,
        int status);
    void reportInfo(
        int vid, int pid, UUID uid,
        String packageName,
        String property, String value);
    void reportDetails(
        int vid, int pid, UUID uid,
        String packageName, String property, String value,
        int result);
}
