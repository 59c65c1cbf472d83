/*
 * Binder interface exposing one call, getProperty(name), that takes a string and returns a string.
 * Stub is the service side. It tags itself with the descriptor, decodes incoming transactions in
 * onTransact and passes them to the implementation's getProperty. asInterface gives callers either
 * that local object or a proxy. The proxy packs the call into a Parcel, sends it with transaction
 * code 1 and reads the reply. Both sides must write and read fields in the same order.
 */
package com.motorola.mod;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IModCamera extends IInterface {

    abstract class Stub extends Binder implements IModCamera {

        private static class ModCameraProxy implements IModCamera {
            private IBinder remote;

            ModCameraProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public String getProperty(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token must come first; onTransact checks it with
                    // enforceInterface before reading the name.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    remote.transact(TRANSACTION_getProperty, data, reply, 0);
                    // This rethrows any exception that the remote side wrote into the reply,
                    // before the result is read.
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.motorola.mod.IModCamera";
        static final int TRANSACTION_getProperty = 1;

        public Stub() {
            super();
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder living in this process yields its own
         * implementation directly, without marshalling. Any other binder is wrapped in a proxy.
         */
        static public IModCamera asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IModCamera) {
                return (IModCamera) localInterface;
            }
            return new ModCameraProxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // This answers the framework's descriptor query so a client can check which
                // interface the binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getProperty:
                    data.enforceInterface(DESCRIPTOR);
                    String result = getProperty(data.readString());
                    // writeNoException must come before the result, because the proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                default:
                    // Codes this interface does not define are passed to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    String getProperty(String name) throws RemoteException;
}
