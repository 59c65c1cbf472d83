/*
 * Holds the paths, device numbers, protocol and owning interface of one delegated device node, and
 * carries them between processes as a Parcelable. Equality and hashing cover every field except
 * the interface. writeToParcel and createFromParcel must keep the same field order.
 */
package com.motorola.mod;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A Linux device node that the kernel made for one protocol of a mod interface, which clients
 * open through IModManager.openModInterface.
 */
public class ModInterfaceDelegation implements Parcelable {
    private String sysPath;
    private String devPath;
    private int major;
    private int minor;
    private ModProtocol.Protocol protocol;
    private ModDevice.Interface iface;

    /**
     * sysPath is the node's sysfs path, devPath its /dev node.
     */
    public ModInterfaceDelegation(Context context, String sysPath, String devPath, int major,
            int minor, ModProtocol.Protocol protocol, ModDevice.Interface iface) {
        this.sysPath = sysPath;
        this.devPath = devPath;
        this.major = major;
        this.minor = minor;
        this.protocol = protocol;
        this.iface = iface;
    }

    public String getSysPath() {
        return sysPath;
    }

    public String getDevPath() {
        return devPath;
    }

    public ModProtocol.Protocol getProtocol() {
        return protocol;
    }

    /**
     * Equal on the node itself, so a copy parcelled back by a client still matches the tracked
     * delegation.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ModInterfaceDelegation)) {
            return false;
        }
        ModInterfaceDelegation d = (ModInterfaceDelegation) o;
        // Protocol constants are compared by identity, which is exact for enum constants. The
        // Interface is not part of equality, so a delegation whose interface came back null or
        // different still matches.
        return major == d.major && minor == d.minor && protocol == d.protocol
                && Objects.equals(sysPath, d.sysPath) && Objects.equals(devPath, d.devPath);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares.
        return Objects.hash(sysPath, devPath, major, minor, protocol);
    }

    @Override
    public String toString() {
        return "ModInterfaceDelegation{" + protocol + ", " + devPath + " (" + major + ":" + minor
                + "), " + sysPath + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sysPath);
        dest.writeString(devPath);
        dest.writeInt(major);
        dest.writeInt(minor);
        // The protocol is written by its ordinal, not by getValue as writeProtocols does, so the
        // Protocol constant order must match on both ends; -1 means no protocol.
        dest.writeInt(protocol == null ? -1 : protocol.ordinal());
        // A null interface is allowed and comes back null from readParcelable.
        dest.writeParcelable(iface, flags);
    }

    public static final Creator<ModInterfaceDelegation> CREATOR =
            new Creator<ModInterfaceDelegation>() {
        @Override
        public ModInterfaceDelegation createFromParcel(Parcel in) {
            // The first five values go to locals in write order; the interface is read last,
            // inside the constructor call.
            String sysPath = in.readString();
            String devPath = in.readString();
            int major = in.readInt();
            int minor = in.readInt();
            int protocol = in.readInt();
            // No Context is at hand while unparcelling, so null is passed for it.
            return new ModInterfaceDelegation(null, sysPath, devPath, major, minor,
                    protocol < 0 ? null : ModProtocol.Protocol.values()[protocol],
                    in.readParcelable(ModInterfaceDelegation.class.getClassLoader()));
        }

        @Override
        public ModInterfaceDelegation[] newArray(int size) {
            return new ModInterfaceDelegation[size];
        }
    };
}
