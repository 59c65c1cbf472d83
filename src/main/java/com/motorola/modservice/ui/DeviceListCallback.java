/*
 * Interface through which a listener is handed a ModDevice list together with an int event code.
 */
package com.motorola.modservice.ui;

import com.motorola.mod.ModDevice;

import java.util.List;

public interface DeviceListCallback {
    void onDevicesChanged(List<ModDevice> deviceList, int event);
}
