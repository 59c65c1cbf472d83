package com.motorola.mod;

import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModInterfaceDelegation;

oneway interface IModListener {
    void onDeviceHotplug(in ModDevice device, boolean connected);
    void onInterfaceUpDown(in ModDevice device, in ModDevice.Interface iface, boolean up);
    void onConnectionStatusChanged(in ModDevice device, in ModConnection connection);
    void onLinuxDeviceChanged(in ModDevice device, in ModInterfaceDelegation delegation, boolean attached);
    void onEnumerationDoneD(in ModDevice device);
    void onEnumerationDoneI(in ModDevice device, in ModDevice.Interface iface, boolean success);
    void onCapabilityChanged(in ModDevice device);
}
