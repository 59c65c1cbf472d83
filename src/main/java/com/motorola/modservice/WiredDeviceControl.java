/*
 * Passes its arguments unchanged to the hidden AudioManager method that reports a wired device
 * connecting or disconnecting.
 */
package com.motorola.modservice;

import android.media.AudioManager;

/**
 * Access to the hidden AudioManager.setWiredDeviceConnectionState.
 */
public class WiredDeviceControl {

    public static void setWiredConnection(AudioManager audioManager, int device, int state,
            String address, String name) {
        audioManager.setWiredDeviceConnectionState(device, state, address, name);
    }
}
