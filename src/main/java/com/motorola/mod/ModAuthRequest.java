/*
 * Carries the inputs of a mod authentication request across a binder as a Parcelable: the raw
 * metadata bytes, the vendor and product ids, the unique id, the manifest bundle, the callback for
 * the result and a private bundle. writeToParcel and CREATOR must keep the same field order,
 * because the parcel holds no field names.
 */
package com.motorola.mod;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.UUID;

/**
 * A request to authenticate a mod from its signed manifest. The result goes to resultReceiver,
 * together with privateData, which the authenticator may add to.
 */
public class ModAuthRequest implements Parcelable {
    private byte[] metaData;
    private int vid;
    private int pid;
    private ParcelUuid uid;
    private Bundle manifest;
    private RemoteCallback resultReceiver;
    private Bundle privateData;

    public ModAuthRequest(byte[] metaData, int vid, int pid, ParcelUuid uid, Bundle manifest,
            RemoteCallback resultReceiver, Bundle privateData) {
        this.metaData = metaData;
        this.vid = vid;
        this.pid = pid;
        this.uid = uid;
        this.manifest = manifest;
        this.resultReceiver = resultReceiver;
        this.privateData = privateData;
    }

    public byte[] getModMetaData() {
        return metaData;
    }

    public int getVid() {
        return vid;
    }

    public int getPid() {
        return pid;
    }

    /**
     * getUid unwraps the ParcelUuid, so uid must be non-null when this is called.
     */
    public UUID getUid() {
        return uid.getUuid();
    }

    public Bundle getManifest() {
        return manifest;
    }

    public RemoteCallback getResultReceiver() {
        return resultReceiver;
    }

    public Bundle getPrivateData() {
        return privateData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in createFromParcel. A new field has to be added
        // at the same position on both sides.
        dest.writeByteArray(metaData);
        dest.writeInt(vid);
        dest.writeInt(pid);
        dest.writeParcelable(uid, flags);
        dest.writeBundle(manifest);
        dest.writeParcelable(resultReceiver, flags);
        dest.writeBundle(privateData);
    }

    public static final Creator<ModAuthRequest> CREATOR = new Creator<ModAuthRequest>() {
        @Override
        public ModAuthRequest createFromParcel(Parcel in) {
            // The class loader lets the parcelled ParcelUuid, the RemoteCallback and the bundle
            // contents be resolved. Java evaluates the constructor arguments left to right, so the
            // reads run in the order they were written above.
            ClassLoader loader = ModAuthRequest.class.getClassLoader();
            return new ModAuthRequest(in.createByteArray(), in.readInt(), in.readInt(),
                    in.readParcelable(loader), in.readBundle(loader), in.readParcelable(loader),
                    in.readBundle(loader));
        }

        @Override
        public ModAuthRequest[] newArray(int size) {
            return new ModAuthRequest[size];
        }
    };
}
