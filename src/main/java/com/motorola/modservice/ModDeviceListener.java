/*
 * Declares the callbacks through which mod events are delivered: status changes, communication
 * resets, recovery outcomes, protocol and bundle data, and devices, connections, interfaces and
 * delegations being attached, detached or changed. The interface holds no state and sets no call
 * order. Some callbacks identify the mod by separate vid, pid and uid values, and others pass a
 * ModDevice object.
 */
package com.motorola.modservice;

import android.os.Bundle;

import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModInterfaceDelegation;
import com.motorola.mod.ModProtocol;

import java.util.List;
import java.util.UUID;

public interface ModDeviceListener {

    void onStatusChanged(int source, int event);

    /**
     * Besides the identity and firmware values that onRecoverySuccess also receives, this callback
     * carries an interface id.
     */
    void onCommReset(int retries, int interfaceId, int vid, int pid, String uid, String fwVersion);

    void onRecoverySuccess(int retries, int vid, int pid, String uid, String fwVersion);

    /**
     * Extra values come through the trailing varargs, so an implementation may receive an empty
     * args array.
     */
    void onProtocolMessage(int vid, int pid, UUID uid, int messageType, int code, String message, Object... args);

    void onProtocolsReceived(int vid, int pid, UUID uid, List<ModProtocol.Protocol> protocols);

    void onBundleReceived(int bundleId, Bundle bundle);

    void onDeviceAttached(ModDevice dev);

    void onConnectionAdded(ModDevice dev, ModConnection conn);

    void onInterfaceAttached(ModDevice dev, ModDevice.Interface iface);

    void onInterfaceChanged(ModDevice dev, ModDevice.Interface iface, boolean state);

    void onDelegationSet(ModDevice dev, ModInterfaceDelegation delegation);

    void onProtocolEvent(ModDevice dev, ModProtocol.Protocol protocol, String eventType, String eventData);

    /**
     * Receives only a presence flag and no device, unlike the per-device callbacks around it.
     */
    void onReady(boolean present);

    void onProtocolsUpdated(int vid, int pid, UUID uid, List<ModProtocol.Protocol> protocols);

    void onDeviceDetached(ModDevice dev);

    void onConnectionLost(ModDevice dev, ModConnection conn);

    void onInterfaceDetached(ModDevice dev, ModDevice.Interface iface);

    void onDelegationCleared(ModDevice dev, ModInterfaceDelegation delegation);

    void onFirmwareRequested(ModDevice dev);

    void onConnectionChanged(ModDevice dev, ModConnection conn);

    void onDeviceEnumerated(ModDevice dev);

    void onCapabilityChanged(ModDevice dev);

    void onDeviceRemoved(ModDevice dev);

    void onRecoveryFailure();
}
