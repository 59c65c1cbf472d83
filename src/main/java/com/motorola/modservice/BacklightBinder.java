/*
 * Lets remote callers read and change a mod's backlight mode and brightness, delegating each call
 * to a BacklightHandler. Every method, read or write, first enforces MOD_ACCESS_INFO on the
 * calling process. It then throws IllegalStateException when the handler reports no enabled
 * connection, and only then forwards the call.
 */
package com.motorola.modservice;

import android.content.Context;

import com.motorola.mod.IModBacklight;

class BacklightBinder extends IModBacklight.Stub {
    static final boolean DEBUG = BacklightHandler.debug;

    private BacklightHandler controller;
    private Context context;

    /**
     * The context is used only for the permission checks on incoming binder calls.
     */
    BacklightBinder(BacklightHandler controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public int getModBacklightMode() {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Querying MOD lights configuration requires permission "
                        + "com.motorola.mod.permission.MOD_ACCESS_INFO");
        // Because the permission is checked first, a caller without it gets SecurityException even
        // when no mod is attached.
        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external lights");
        }
        return controller.getStatus();
    }

    @Override
    public boolean setModBacklightMode(int mode) {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Changing MOD lights configuration requires permission "
                        + "com.motorola.mod.permission.MOD_ACCESS_INFO");
        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external lights");
        }
        return controller.isFeatureOn(mode);
    }

    @Override
    public byte getModBacklightBrightness() {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Querying MOD lights configuration requires permission "
                        + "com.motorola.mod.permission.MOD_ACCESS_INFO");
        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external lights");
        }
        return controller.getBrightnessByte();
    }

    @Override
    public boolean setModBacklightBrightness(byte brightness) {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Changing MOD lights configuration requires permission "
                        + "com.motorola.mod.permission.MOD_ACCESS_INFO");
        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external lights");
        }
        // The handler's boolean result is returned to the remote caller as the outcome of the
        // change.
        return controller.setBrightnessByte(brightness);
    }

}
