package com.motorola.modservice;

import java.util.UUID;

/**
 * Receives mod events and info, each keyed by vendor id, product id and unique id.
 */
interface ModStateCallback {
    void reportEvent(
        int vid, int pid, UUID uid,
        String event,
        int error);
    void reportInfo(
        int vid, int pid, UUID uid,
        String param,
        String value1, String value2);
    void reportDetails(
        int vid, int pid, UUID uid,
        String param, String value1, String value2,
        int error);
}
