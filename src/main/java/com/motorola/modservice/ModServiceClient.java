/*
 * Base class that pairs one mod protocol with a binder service built by the subclass and tracks
 * the ModConnection objects opened against it. The constructor obtains the binder through
 * createService. The first connection added triggers onConnected. Reads and writes of the
 * connection list are synchronized on the instance, while onConnected and the hooks run outside
 * that lock.
 */
package com.motorola.modservice;

import android.os.IBinder;
import android.os.IInterface;

import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;

import java.util.ArrayList;

public abstract class ModServiceClient<T extends IInterface> {
    private static final boolean debug = ModManagerService.adbInsecure;

    private ModProtocol.Protocol protocol;
    private T service; // this variable is the client side of our binder.
    protected ArrayList<ModConnection> connections;

    public ModServiceClient(ModProtocol.Protocol protocol, Object... initp) {
        this.protocol = protocol;
        // createService runs before connections is assigned, so an override sees connections as
        // null.
        this.service = createService(initp);
        this.connections = new ArrayList<ModConnection>();
    }

    final void addConnection(ModDevice dev, ModConnection cnn) {
        synchronized(this) {
            connections.add(cnn);
        }

        // The size check happens after the lock is released; onConnected runs when this add leaves
        // the list with exactly one connection.
        if (isSoleConnection(dev)) {
            onConnected(dev, cnn);
        }
    }

    final void removeConnection(ModDevice dev, ModConnection cnn) {
        synchronized(this) {
            connections.remove(cnn);
        }
    }

    final IBinder getBinder() {
        return service.asBinder();
    }

    /**
     * Abstract Methods
     */
    public abstract T createService(Object... initp);
    public abstract void onConnected(ModDevice dev, ModConnection cnn);

    /**
     * Utilities
     */
    protected boolean isSoleConnection(ModDevice dev) {
        boolean result = true;
        synchronized(this) {
            result = connections.size() == 1;
        }

        return result;
    }

    /**
     * Service Hooks
     */
    public void onModEvent(ModDevice dev, String key, String val) { }
    public void onStop() {}


    boolean hasEnabledConnection() {
        boolean result = false;
        synchronized(this) {
            for (ModConnection cnn : connections) {
                if (cnn.getState() == ModConnection.State.ENABLED) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
