/*
 * Callbacks for mod hotplug, interface up and down, connection state, device node, enumeration and
 * capability events. ModManager wraps each registered listener in a ListenerTransport, which
 * forwards the service's binder calls here.
 */
package com.motorola.mod;

/**
 * Events about mods, registered through ModManager.registerModListener.
 */
public interface ModListener {
    void onDeviceHotplug(ModDevice device, boolean connected);

    void onInterfaceUpDown(ModDevice device, ModDevice.Interface iface, boolean up);

    void onConnectionStatusChanged(ModDevice device, ModConnection connection);

    void onLinuxDeviceChanged(ModDevice device, ModInterfaceDelegation delegation,
            boolean attached);

    void onEnumerationDone(ModDevice device);

    void onEnumerationDone(ModDevice device, ModDevice.Interface iface, boolean success);

    void onCapabilityChanged(ModDevice device);
}
