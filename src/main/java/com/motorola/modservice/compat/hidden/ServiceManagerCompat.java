/*
 * Forwards registration and lookup of binder services by name to the hidden ServiceManager, the
 * system-wide registry of such services.
 */
package com.motorola.modservice.compat.hidden;

import android.os.IBinder;
import android.os.ServiceManager;

/**
 * Access to the hidden android.os.ServiceManager.
 */
public class ServiceManagerCompat {

    public static void addService(String name, IBinder service) {
        ServiceManager.addService(name, service);
    }

    public static IBinder getService(String name) {
        return ServiceManager.getService(name);
    }
}
