/*
 * Lets callers read and change three settings of an attached display mod through
 * ModDisplayFeature: display state, follow state and privacy mode. Each of the six methods
 * enforces MOD_ACCESS_INFO and then throws IllegalStateException when the feature reports no
 * enabled connection. Only then is the call forwarded, and each setter returns the controller's
 * boolean result.
 */
package com.motorola.modservice;

import android.content.Context;

import com.motorola.mod.IModDisplay;

class DisplayBinder extends IModDisplay.Stub {
    static final boolean DEBUG = ModDisplayFeature.DEBUG;

    private ModDisplayFeature controller;
    private Context context;

    DisplayBinder(ModDisplayFeature controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public int getModDisplayState() {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Querying MOD display configuration requires permission com.motorola.mod.permission.MOD_ACCESS_INFO");
        // The permission check runs before the connection check, so a caller without permission
        // gets SecurityException whether or not a display is attached.
        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external display");
        }
        return controller.getDisplayState();
    }

    @Override
    public boolean setModDisplayState(int state) {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Changing MOD display configuration requires permission com.motorola.mod.permission.MOD_ACCESS_INFO");

        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external display");
        }
        return controller.setDisplayState(state);
    }

    @Override
    public int getModDisplayFollowState() {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Querying MOD display configuration requires permission com.motorola.mod.permission.MOD_ACCESS_INFO");
        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external display");
        }
        // The interface's follow state is served by the controller's power mode getter, and
        // setModDisplayFollowState likewise uses setPowerMode.
        return controller.getPowerMode();
    }

    @Override
    public boolean setModDisplayFollowState(int state) {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Changing MOD display configuration requires permission com.motorola.mod.permission.MOD_ACCESS_INFO");

        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external display");
        }
        // The int passes through unchanged, and the boolean result comes from the controller.
        return controller.setPowerMode(state);
    }

    @Override
    public int getPrivacyMode() {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Querying MOD display configuration requires permission com.motorola.mod.permission.MOD_ACCESS_INFO");
        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external display");
        }
        return controller.getPrivacyMode();
    }

    @Override
    public boolean setPrivacyMode(int state) {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Changing MOD display configuration requires permission com.motorola.mod.permission.MOD_ACCESS_INFO");

        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external display");
        }
        return controller.setPrivacyMode(state);
    }

}
