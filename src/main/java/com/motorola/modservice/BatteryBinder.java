/*
 * Gives remote callers access, by property id, to integer properties of an attached battery mod,
 * forwarding to BatteryHandler. Reads require MOD_ACCESS_INFO and writes require MOD_INTERNAL.
 * Both throw IllegalStateException when no battery connection is enabled.
 */
package com.motorola.modservice;

import android.content.Context;

import com.motorola.mod.IModBattery;

class BatteryBinder extends IModBattery.Stub{
    static final boolean DEBUG = BatteryHandler.debug;

    private BatteryHandler controller;
    private Context context;

    BatteryBinder(BatteryHandler controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    @Override
    public int getIntProperty(int prop_id) {
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_ACCESS_INFO",
                "Querying MOD battery configuration requires permission "
                        + "com.motorola.mod.permission.MOD_ACCESS_INFO");
        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external battery");
        }
        return controller.readValue(prop_id);
    }

   @Override
    public void setIntProperty(int prop_id, int val) {
        // Writing needs a different permission from reading, so a caller allowed to query can
        // still be refused here.
        context.enforceCallingOrSelfPermission("com.motorola.mod.permission.MOD_INTERNAL",
                "Changing MOD battery configuration requires permission "
                        + "com.motorola.mod.permission.MOD_INTERNAL");
        if (!controller.hasEnabledConnection()) {
            throw new IllegalStateException("No active external battery");
        }
        controller.writeValue(prop_id, val);
    }
}
