/*
 * Abstract integer property access to a mod battery, which ModManager.getClassManager implements
 * over a binder. It also offers a static helper that reads the mod battery type from a
 * battery-changed intent.
 */
package com.motorola.mod;

import android.content.Intent;

/**
 * Connection-specific capability giving access to the properties of a mod battery.
 */
public abstract class ModBattery {

    /**
     * Battery-changed extra holding the mod battery type. The key is not fixed anywhere in this
     * tree; it is a plain name here.
     */
    private static final String EXTRA_MOD_TYPE = "mod_type";

    public abstract int getIntProperty(int propertyId);

    public abstract void setIntProperty(int propertyId, int value);

    /**
     * The mod battery type from an ACTION_BATTERY_CHANGED intent, 0 when unknown.
     */
    public static int getBatteryType(Intent batteryChanged) {
        return batteryChanged.getIntExtra(EXTRA_MOD_TYPE, 0);
    }
}
