/*
 * Declares the single callback through which a mod's authentication outcome and firmware type are
 * reported.
 */
package com.motorola.modservice;

import java.util.UUID;

/**
 * Receives the result of a mod authentication from ModAuthHelper.
 */
interface ModAuthResultHandler {
    void setFirmwareInfo(int vid, int pid, UUID uid, boolean authenticated, String firmwareType);
}
