/*
 * Builds an RCFirmwareLoader on every findController call, and the vid and pid appear only in the
 * failure log.
 */
package com.motorola.modservice;

import android.content.Context;
import android.util.Log;

/**
 * Hands out a new firmware controller for a mod on every call, since each one is released after
 * its request. The camera loader is the one controller this app carries.
 */
class SubsystemRegistry {
    private static final boolean debug = ModManagerService.adbInsecure;

    private static final String TAG = "RCFwSvc";

    private Context context;

    SubsystemRegistry(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the controller cannot be loaded on this device.
     */
    ModFirmwareController findController(int vid, int pid) {
        try {
            // The constructor may throw NoSuchMethodException, and a LinkageError surfaces when a
            // class it depends on cannot be linked. Either one becomes a null controller, and the
            // warning is logged only when debug is set.
            return new RCFirmwareLoader(context);
        } catch (NoSuchMethodException | LinkageError e) {
            if (debug) Log.w(TAG, "No controller for " + vid + ":" + pid, e);
            return null;
        }
    }
}
