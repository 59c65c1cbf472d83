/*
 * Carries an IRemoteCallback binder so that a result Bundle can cross processes. The Handler
 * constructor makes a local stub whose calls are posted to that Handler and then delivered to
 * onResult. writeToParcel sends the binder, and CREATOR rebuilds it on the other side as a proxy
 * whose own onResult does nothing. Every sendResult is a call on target.
 */
package com.motorola.mod;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.IRemoteCallback;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * A one-shot result callback that can be sent to another process. The receiving side's
 * sendResult reaches onResult of the original object, on its Handler.
 */
public abstract class RemoteCallback implements Parcelable {
    private final Handler handler;
    private final IRemoteCallback target;

    public RemoteCallback(Handler handler) {
        this.handler = handler;
        this.target = new LocalCallback();
    }

    /**
     * Used only by the proxy; handler stays null because a proxy never posts anything.
     */
    RemoteCallback(IBinder binder) {
        this.handler = null;
        this.target = IRemoteCallback.Stub.asInterface(binder);
    }

    protected abstract void onResult(Bundle result);

    public void sendResult(Bundle result) throws RemoteException {
        target.sendResult(result);
    }

    private class LocalCallback extends IRemoteCallback.Stub {
        @Override
        public void sendResult(final Bundle result) {
            // Posting means onResult runs on the Handler's thread, not on the binder thread, so
            // that Handler must be non-null.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onResult(result);
                }
            });
        }
    }

    /**
     * What a receiving process gets: it only sends results back.
     */
    private static class RemoteCallbackProxy extends RemoteCallback {
        RemoteCallbackProxy(IBinder binder) {
            super(binder);
        }

        @Override
        protected void onResult(Bundle result) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A proxy writes the remote binder again, so a received callback can be passed on to a
        // further process.
        dest.writeStrongBinder(target.asBinder());
    }

    public static final Creator<RemoteCallback> CREATOR = new Creator<RemoteCallback>() {
        @Override
        public RemoteCallback createFromParcel(Parcel in) {
            return new RemoteCallbackProxy(in.readStrongBinder());
        }

        @Override
        public RemoteCallback[] newArray(int size) {
            return new RemoteCallback[size];
        }
    };
}
