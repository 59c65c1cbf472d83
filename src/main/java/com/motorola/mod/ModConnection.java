/*
 * Describes one connection of a mod interface: its protocol, its enabled or disabled state, the
 * owning interface, its sysfs path and its cport number. The state is the only mutable field, and
 * equalsIgnoreState matches two descriptions of the same connection across state changes.
 * Instances travel between processes as Parcelables.
 */
package com.motorola.mod;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One connection (cport) of a mod interface, with the protocol it speaks and its state.
 */
public class ModConnection implements Parcelable {

    /**
     * State 2 is taken as the kernel's enabled state (the number is not fixed in this tree);
     * every other state counts as disabled.
     */
    public enum State {
        DISABLED, ENABLED;

        public static State toState(int state) {
            // For example, toState(2) gives ENABLED, while toState(0), toState(1) and toState(3)
            // all give DISABLED.
            return state == 2 ? ENABLED : DISABLED;
        }
    }

    private ModProtocol protocol;
    private State state;
    private ModDevice.Interface iface;
    private String sysPath;
    private int cport;

    public ModConnection(ModProtocol protocol, State state, ModDevice.Interface iface,
            String sysPath, int cport) {
        this.protocol = protocol;
        this.state = state;
        this.iface = iface;
        this.sysPath = sysPath;
        this.cport = cport;
    }

    public ModProtocol getProtocol() {
        return protocol;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public ModDevice.Interface getInterface() {
        return iface;
    }

    public String getSysPath() {
        return sysPath;
    }

    /**
     * Same protocol (type and raw id), interface, path and cport; the state may differ.
     */
    public boolean equalsIgnoreState(ModConnection other) {
        // A null other gives false, and this object's protocol must be non-null. The interfaces
        // are compared through Interface.equals, which looks only at the interface id, the mod id
        // and sysPath.
        return other != null && cport == other.cport
                && protocol.getProtocol() == other.protocol.getProtocol()
                && protocol.getRawProtocolId() == other.protocol.getRawProtocolId()
                && Objects.equals(iface, other.iface) && Objects.equals(sysPath, other.sysPath);
    }

    @Override
    public String toString() {
        return "ModConnection{" + protocol + ", " + state + ", cport " + cport + ", " + sysPath + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(protocol, flags);
        // The state goes out as its ordinal and comes back through State.values(), so DISABLED and
        // ENABLED must keep the same order on both ends.
        dest.writeInt(state.ordinal());
        dest.writeParcelable(iface, flags);
        dest.writeString(sysPath);
        dest.writeInt(cport);
    }

    public static final Creator<ModConnection> CREATOR = new Creator<ModConnection>() {
        @Override
        public ModConnection createFromParcel(Parcel in) {
            ClassLoader loader = ModConnection.class.getClassLoader();
            // Arguments are evaluated left to right, which matches the write order: protocol,
            // state, interface, sysPath, cport.
            return new ModConnection(in.readParcelable(loader), State.values()[in.readInt()],
                    in.readParcelable(loader), in.readString(), in.readInt());
        }

        @Override
        public ModConnection[] newArray(int size) {
            return new ModConnection[size];
        }
    };
}
