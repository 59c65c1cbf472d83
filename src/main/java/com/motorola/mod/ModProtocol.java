/*
 * Stores a connection protocol as an enum plus its raw short id and carries both across processes
 * as a Parcelable. toProtocol maps a numeric id to the enum by scanning every constant. The parcel
 * form stores the enum's ordinal, not its id, so both ends must declare the constants in the same
 * order.
 */
package com.motorola.mod;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A protocol spoken on one connection of a mod interface, as listed in the interface's
 * connections file.
 */
public class ModProtocol implements Parcelable {

    /**
     * Protocol ids as they appear in the manifest and in sysfs (0..255). 256 is never a protocol:
     * listener and list keys use it to mean "any protocol". The ids of the extension protocols
     * (CAMERA_DATA to MODS_AUDIO) are not fixed anywhere in this tree; they are plain distinct
     * values here.
     */
    public enum Protocol {
        CONTROL(0x00), AP(0x01), GPIO(0x02), I2C(0x03), UART(0x04), HID(0x05), USB(0x06),
        SDIO(0x07), BATTERY(0x08), PWM(0x09), I2S_MGMT(0x0a), SPI(0x0b), DISPLAY(0x0c),
        CAMERA(0x0d), SENSOR(0x0e), LIGHTS(0x0f), VIBRATOR(0x10), LOOPBACK(0x11),
        I2S_RECEIVER(0x12), I2S_TRANSMITTER(0x13), SVC(0x14), FIRMWARE(0x15),
        CAMERA_DATA(0x40), SENSORS_EXT(0x41), USB_EXT(0x42), CAMERA_EXT(0x43),
        MODS_DISPLAY(0x44), PTP(0x45), MODS_AUDIO(0x46), RAW(0xfe), VENDOR(0xff),
        INVALID(-1);

        private final int value;

        Protocol(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An id that names no protocol, 256 included, gives INVALID.
         */
        public static Protocol toProtocol(int value) {
            // A linear scan; toProtocol(0x15) gives FIRMWARE, and toProtocol(-1) matches INVALID
            // itself.
            for (Protocol protocol : values()) {
                if (protocol.value == value) {
                    return protocol;
                }
            }
            return INVALID;
        }
    }

    private Protocol protocol;
    /**
     * Widened to int by getRawProtocolId, so sign extension applies to negative shorts.
     */
    private short rawId;

    /**
     * protocol is null when rawId names no known protocol.
     */
    public ModProtocol(Protocol protocol, short rawId) {
        this.protocol = protocol;
        this.rawId = rawId;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public int getRawProtocolId() {
        return rawId;
    }

    /**
     * The connections file carries no protocol version, so both parts read 0.
     */
    public int getVersionMajor() {
        return 0;
    }

    public int getVersionMinor() {
        return 0;
    }

    @Override
    public String toString() {
        // CAMERA with raw id 13 prints as "ModProtocol{CAMERA, 13}".
        return "ModProtocol{" + protocol + ", " + rawId + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal: CAMERA_DATA goes out as 22, not as its id 0x40, and a null protocol
        // goes out as -1.
        dest.writeInt(protocol == null ? -1 : protocol.ordinal());
        dest.writeInt(rawId);
    }

    public static final Creator<ModProtocol> CREATOR = new Creator<ModProtocol>() {
        @Override
        public ModProtocol createFromParcel(Parcel in) {
            int type = in.readInt();
            // A negative value gives back a null protocol; the raw id is narrowed back to short.
            return new ModProtocol(type < 0 ? null : Protocol.values()[type], (short) in.readInt());
        }

        @Override
        public ModProtocol[] newArray(int size) {
            return new ModProtocol[size];
        }
    };
}
