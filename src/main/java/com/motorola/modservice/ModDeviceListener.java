package com.motorola.modservice;

import android.os.Bundle;

import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModInterfaceDelegation;
import com.motorola.mod.ModProtocol;

import java.util.List;
import java.util.UUID;

/**
 * Callbacks for mod device, connection, interface, delegation, protocol and firmware events. Every
 * method is abstract, so an implementer must supply all of them.
 */
public interface ModDeviceListener {

    void onStatusChanged(int status, int state);

    void onDeviceEvent(int deviceId, int eventId, int paramOne, int paramTwo, String valueOne, String valueTwo);

    void onFirmwareEvent(int deviceId, int eventId, int paramOne, String valueOne, String valueTwo);

    /**
     * args is varargs and may be empty; its contents are not fixed by this interface.
     */
    void onProtocolMessage(int deviceId, int errcode, UUID uid, int protocolId, int size, String messageType, Object... args);

    void onProtocolsReceived(int deviceId, int errcode, UUID uid, List<ModProtocol.Protocol> protocols);

    void onBundleReceived(int deviceId, Bundle bundle);

    void onDeviceAttached(ModDevice dev);

    void onConnectionChanged(ModDevice dev, ModConnection conn);

    void onInterfaceAttached(ModDevice dev, ModDevice.Interface iface);

    /**
     * The boolean gives the interface's new state, which sets this apart from the attach and
     * detach callbacks.
     */
    void onInterfaceChanged(ModDevice dev, ModDevice.Interface iface, boolean state);

    void onDelegationSet(ModDevice dev, ModInterfaceDelegation delegation);

    void onProtocolEvent(ModDevice dev, ModProtocol.Protocol protocol, String eventType, String eventData);

    void onEnabledChanged(boolean en);

    void onProtocolsUpdated(int deviceId, int errcode, UUID uid, List<ModProtocol.Protocol> protocols);

    void onDeviceDetached(ModDevice dev);

    void onConnectionLost(ModDevice dev, ModConnection conn);

    void onInterfaceDetached(ModDevice dev, ModDevice.Interface iface);

    void onDelegationCleared(ModDevice dev, ModInterfaceDelegation delegation);

    void onDeviceReady(ModDevice dev);

    void onConnectionEstablished(ModDevice dev, ModConnection conn);

    void onDeviceError(ModDevice dev);

    void onDeviceTimeout(ModDevice dev);

    void onDeviceRemoved(ModDevice dev);

    void onReset();
}
