/*
 * Answers remote queries for a camera mod property with the controller's device path for it, after
 * checking MOD_ACCESS_INFO and that a camera connection is enabled.
 */
package com.motorola.modservice;

import android.content.Context;

import com.motorola.mod.IModCamera;

class CameraBinder extends IModCamera.Stub {
    private ModCameraService controller;
    private Context context;

    CameraBinder(ModCameraService controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public String getProperty(String property) {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Querying MOD camera property requires permission "
                        + "com.motorola.mod.permission.MOD_ACCESS_INFO");

        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active camera");
        }

        // The property name is passed to getDevicePath unchanged.
        return controller.getDevicePath(property);
    }
}
