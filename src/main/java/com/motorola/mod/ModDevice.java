/*
 * Models an attached mod. Its identity fields are fixed at construction, its manifest-derived data
 * is filled in afterwards through setters, and it keeps a live list of enumerated interfaces.
 * Equality and hashing use only four identity fields. The nested Interface class describes one
 * enumerated bundle, InterfaceInfo describes what the manifest declares for one, and ModCategory
 * with ModTypeDock encodes the category and type pair. Both ModDevice and Interface cross
 * processes as Parcelables and share writeProtocols and readProtocols for their protocol lists.
 */
package com.motorola.mod;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * An attached mod: its identity, what its manifest declares, and the interfaces (bundles) the
 * kernel enumerated for it.
 */
public class ModDevice implements Parcelable {

    /**
     * Bundle class of an interface. The class ids are the protocol ids of the same name.
     */
    public enum Subclass {
        /**
         * The constants must keep the same names as the ModProtocol.Protocol constants they
         * mirror, because toSubclass converts by name. Their order also matters, because Interface
         * parcels a subclass by its ordinal.
         */
        CONTROL, AP, GPIO, I2C, UART, HID, USB, SDIO, BATTERY, PWM, I2S_MGMT, SPI, DISPLAY,
        CAMERA, SENSOR, LIGHTS, VIBRATOR, LOOPBACK, I2S_RECEIVER, I2S_TRANSMITTER, SVC, FIRMWARE,
        CAMERA_DATA, SENSORS_EXT, USB_EXT, CAMERA_EXT, MODS_DISPLAY, PTP, MODS_AUDIO, RAW, VENDOR,
        UNKNOWN;

        /**
         * An id that names no class gives UNKNOWN.
         */
        public static Subclass toSubclass(int value) {
            // The id is first resolved to a Protocol. INVALID becomes UNKNOWN, and any other
            // protocol picks the Subclass constant of the same name through the enum's String
            // valueOf.
            ModProtocol.Protocol protocol = ModProtocol.Protocol.toProtocol(value);
            return protocol == ModProtocol.Protocol.INVALID ? UNKNOWN : valueOf(protocol.name());
        }
    }

    /**
     * Implemented by the per-category type enums. getValue is the number that writeToParcel stores
     * for a device's type.
     */
    public interface ModType {
        int getValue();
    }

    /*
     * The numbers of the categories and dock types are not fixed anywhere in this tree; they are
     * plain distinct values here. 0 is left unused because a manifest without the field reads 0.
     */
    public enum ModTypeDock implements ModType {
        CAR(1), DESK(2);

        private final int value;

        ModTypeDock(int value) {
            this.value = value;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    /**
     * A device with no category is parcelled as -1. valueOf(int) maps a category number back to
     * its constant, and getType resolves a type number within the category.
     */
    public enum ModCategory {
        DOCK(1);

        private final int value;

        ModCategory(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Null for an id that names no category.
         */
        public static ModCategory valueOf(int value) {
            // Linear search over the constants. For example, valueOf(1) gives DOCK, and
            // valueOf(-1) or valueOf(0) gives null.
            for (ModCategory category : values()) {
                if (category.value == value) {
                    return category;
                }
            }
            return null;
        }

        /**
         * The type of this category with the given id, or null.
         */
        public Enum<? extends ModType> getType(int value) {
            // Only DOCK has a type table, so every other category returns null. For example,
            // DOCK.getType(2) gives DESK and DOCK.getType(3) gives null.
            if (this == DOCK) {
                for (ModTypeDock type : ModTypeDock.values()) {
                    if (type.value == value) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    /**
     * What the manifest declares for one interface. The subclass may be null, and then the
     * kernel's bundle class applies.
     */
    public interface InterfaceInfo {
        Subclass getSubclass();

        ArrayList<ModProtocol.Protocol> getDeclaredProtocols();
    }

    /**
     * Plain holder of the manifest values. The protocol list is kept by reference, so later
     * changes to it show through getDeclaredProtocols.
     */
    public static class InterfaceInfoImpl implements InterfaceInfo {
        private Subclass subclass;
        private ArrayList<ModProtocol.Protocol> protocols;

        public InterfaceInfoImpl(byte id, Subclass subclass,
                ArrayList<ModProtocol.Protocol> protocols) {
            this.subclass = subclass;
            this.protocols = protocols;
        }

        @Override
        public Subclass getSubclass() {
            return subclass;
        }

        @Override
        public ArrayList<ModProtocol.Protocol> getDeclaredProtocols() {
            return protocols;
        }
    }

    /**
     * One enumerated interface (bundle) of a mod.
     */
    public static class Interface implements Parcelable {
        /**
         * interfaceId and modId identify the bundle within its mod. Together with sysPath, they
         * are the only fields that equals and hashCode use.
         */
        private byte interfaceId;
        private short modId;
        private Subclass subclass;
        private String sysPath;
        /**
         * May be null. hasDeclaredProtocol treats null as declaring nothing, and the parcel format
         * keeps null distinct from an empty list.
         */
        private List<ModProtocol.Protocol> protocols;

        public Interface(byte interfaceId, short modId, Subclass subclass, String sysPath,
                List<ModProtocol.Protocol> protocols) {
            this.interfaceId = interfaceId;
            this.modId = modId;
            this.subclass = subclass;
            this.sysPath = sysPath;
            this.protocols = protocols;
        }

        public byte getInterfaceId() {
            return interfaceId;
        }

        public short getModId() {
            return modId;
        }

        public Subclass getSubclass() {
            return subclass;
        }

        public String getSysPath() {
            return sysPath;
        }

        public List<ModProtocol.Protocol> getDeclaredProtocols() {
            return protocols;
        }

        public boolean hasDeclaredProtocol(ModProtocol.Protocol protocol) {
            return protocols != null && protocols.contains(protocol);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Interface)) {
                return false;
            }
            Interface i = (Interface) o;
            // Subclass and protocols are left out, so two descriptions of the same bundle that
            // differ in those still match. This is the comparison that
            // ModConnection.equalsIgnoreState reaches through Objects.equals.
            return interfaceId == i.interfaceId && modId == i.modId
                    && Objects.equals(sysPath, i.sysPath);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares, so equal interfaces share a hash;
            // change both together.
            return Objects.hash(interfaceId, modId, sysPath);
        }

        @Override
        public String toString() {
            return "Interface{" + interfaceId + " of " + modId + ", " + subclass + ", " + protocols
                    + ", " + sysPath + "}";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(interfaceId);
            // modId is a short sent as an int and narrowed back with a cast on read, which
            // restores the same value.
            dest.writeInt(modId);
            // A null subclass is sent as -1; otherwise the ordinal is sent, so the Subclass order
            // must match between writer and reader.
            dest.writeInt(subclass == null ? -1 : subclass.ordinal());
            dest.writeString(sysPath);
            writeProtocols(dest, protocols);
        }

        public static final Creator<Interface> CREATOR = new Creator<Interface>() {
            @Override
            public Interface createFromParcel(Parcel in) {
                // The reads must follow the write order. The last two reads sit inside the
                // constructor call, where left-to-right argument evaluation keeps sysPath before
                // the protocol list.
                byte interfaceId = in.readByte();
                short modId = (short) in.readInt();
                int subclass = in.readInt();
                return new Interface(interfaceId, modId,
                        subclass < 0 ? null : Subclass.values()[subclass], in.readString(),
                        readProtocols(in));
            }

            @Override
            public Interface[] newArray(int size) {
                return new Interface[size];
            }
        };
    }

    private byte versionMajor;
    private byte versionMinor;
    private int vendorId;
    private int productId;
    private String vendorString;
    private String productString;
    private UUID uniqueId;
    private short id;
    private String sysPath;
    private List<Interface> interfaces;
    private int uniproVendorId;
    private int uniproProductId;
    private String firmwareVersion;
    private String firmwareType;
    private String packageName;
    private String minSdk;
    private int capLevel;
    private int capReason;
    private int capVendor;
    private byte[] builtInConfigs;
    private byte[] vendorConfigs;
    private String legalUri;
    /**
     * category and type form a pair. The parcel stores type only as a number, and that number is
     * resolved through category on read, so a type without a category does not survive parcelling.
     */
    private ModCategory category;
    private Enum<? extends ModType> type;
    private boolean allowFlashing;
    private List<ModProtocol.Protocol> declaredProtocols;
    /**
     * declaredClass and declaredInterfaces have setters but are not written to the parcel, so a
     * parcelled copy has them null. The copy constructor does carry them over.
     */
    private List<Subclass> declaredClass;
    private List<InterfaceInfo> declaredInterfaces;

    /**
     * id is the kernel's module (interface) number and sysPath its sysfs directory.
     */
    public ModDevice(byte versionMajor, byte versionMinor, int vendorId, int productId,
            String vendorString, String productString, UUID uniqueId, short id, String sysPath,
            List<Interface> interfaces) {
        // Only identity, names, path and the interface list come from here. The manifest-derived
        // fields keep their defaults (0, false or null) until their setters run.
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.vendorId = vendorId;
        this.productId = productId;
        this.vendorString = vendorString;
        this.productString = productString;
        this.uniqueId = uniqueId;
        this.id = id;
        this.sysPath = sysPath;
        this.interfaces = interfaces;
    }

    /**
     * Copies every field; the interface list is a new list of the same interfaces.
     */
    public ModDevice(ModDevice other) {
        this(other.versionMajor, other.versionMinor, other.vendorId, other.productId,
                other.vendorString, other.productString, other.uniqueId, other.id, other.sysPath,
                other.interfaces == null ? null : new ArrayList<>(other.interfaces));
        uniproVendorId = other.uniproVendorId;
        uniproProductId = other.uniproProductId;
        firmwareVersion = other.firmwareVersion;
        firmwareType = other.firmwareType;
        packageName = other.packageName;
        minSdk = other.minSdk;
        capLevel = other.capLevel;
        capReason = other.capReason;
        capVendor = other.capVendor;
        // The config arrays and the declared lists are shared by reference, so changing their
        // contents affects both devices.
        builtInConfigs = other.builtInConfigs;
        vendorConfigs = other.vendorConfigs;
        legalUri = other.legalUri;
        category = other.category;
        type = other.type;
        allowFlashing = other.allowFlashing;
        declaredProtocols = other.declaredProtocols;
        declaredClass = other.declaredClass;
        declaredInterfaces = other.declaredInterfaces;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getUniproVendorId() {
        return uniproVendorId;
    }

    public void setUniproVendorId(int uniproVendorId) {
        this.uniproVendorId = uniproVendorId;
    }

    public int getUniproProductId() {
        return uniproProductId;
    }

    public void setUniproProductId(int uniproProductId) {
        this.uniproProductId = uniproProductId;
    }

    public short getId() {
        return id;
    }

    public String getSysPath() {
        return sysPath;
    }

    public String getVendorString() {
        return vendorString;
    }

    public String getProductString() {
        return productString;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setFirmwareType(String firmwareType) {
        this.firmwareType = firmwareType;
    }

    public String getPackage() {
        return packageName;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public void setMinSdk(String minSdk) {
        this.minSdk = minSdk;
    }

    public int getCapabilityLevel() {
        return capLevel;
    }

    public void setCapLevel(int capLevel) {
        this.capLevel = capLevel;
    }

    public int getCapabilityReason() {
        return capReason;
    }

    public void setCapReason(int capReason) {
        this.capReason = capReason;
    }

    public void setCapVendor(int capVendor) {
        this.capVendor = capVendor;
    }

    public byte[] getBuiltinConfigs() {
        return builtInConfigs;
    }

    public void setBuiltInConfigs(byte[] builtInConfigs) {
        this.builtInConfigs = builtInConfigs;
    }

    public void setVendorConfigs(byte[] vendorConfigs) {
        this.vendorConfigs = vendorConfigs;
    }

    public String getLegalURI() {
        return legalUri;
    }

    public void setLegalURI(String legalUri) {
        this.legalUri = legalUri;
    }

    public ModCategory getCategory() {
        return category;
    }

    public void setCategory(ModCategory category) {
        this.category = category;
    }

    public Enum<? extends ModType> getType() {
        return type;
    }

    public void setType(Enum<? extends ModType> type) {
        this.type = type;
    }

    /**
     * Reports the allowFlashing value set through setAllowFlashing.
     */
    public boolean getAllowVendorUpdate() {
        return allowFlashing;
    }

    public void setAllowFlashing(boolean allowFlashing) {
        this.allowFlashing = allowFlashing;
    }

    public List<ModProtocol.Protocol> getDeclaredProtocols() {
        return declaredProtocols;
    }

    public void setDeclaredProtocols(List<ModProtocol.Protocol> declaredProtocols) {
        this.declaredProtocols = declaredProtocols;
    }

    public boolean hasDeclaredProtocol(ModProtocol.Protocol protocol) {
        // A null list counts as declaring nothing, so this returns false until
        // setDeclaredProtocols supplies a list.
        return declaredProtocols != null && declaredProtocols.contains(protocol);
    }

    public void setDeclaredClass(List<Subclass> declaredClass) {
        this.declaredClass = declaredClass;
    }

    public void setDeclaredInterfaces(List<InterfaceInfo> declaredInterfaces) {
        this.declaredInterfaces = declaredInterfaces;
    }

    /**
     * The live list, null until the first interface is added; callers remove through it.
     */
    public List<Interface> getInterfaceList() {
        return interfaces;
    }

    public void addInterface(Interface iface) {
        // The list is created lazily, so a device built with a null list can still take
        // interfaces.
        if (interfaces == null) {
            interfaces = new ArrayList<>();
        }
        interfaces.add(iface);
    }

    /**
     * A mod is the same mod on its identity alone, so a copy or a parcelled instance finds the
     * tracked one, and a tracked one stays a valid key while its other fields change.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ModDevice)) {
            return false;
        }
        ModDevice d = (ModDevice) o;
        // setVendorId, setProductId and setUniqueId change fields used here. Calling them on a
        // device that is already stored in a hash map or set leaves it filed under its old hash.
        return vendorId == d.vendorId && productId == d.productId && id == d.id
                && Objects.equals(uniqueId, d.uniqueId);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals; keep the two in step.
        return Objects.hash(vendorId, productId, uniqueId, id);
    }

    @Override
    public String toString() {
        return "ModDevice{" + id + ", vid " + vendorId + ", pid " + productId + ", " + uniqueId
                + ", " + vendorString + " " + productString + ", fw " + firmwareVersion + ", "
                + sysPath + ", protocols " + declaredProtocols + ", interfaces " + interfaces
                + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order below is the exact read order in createFromParcel. A field added,
        // removed or reordered on one side shifts every later field on the other.
        dest.writeByte(versionMajor);
        dest.writeByte(versionMinor);
        dest.writeInt(vendorId);
        dest.writeInt(productId);
        dest.writeString(vendorString);
        dest.writeString(productString);
        // The UUID is split into its most and least significant halves and rebuilt by new
        // UUID(most, least); uniqueId must be non-null here.
        dest.writeLong(uniqueId.getMostSignificantBits());
        dest.writeLong(uniqueId.getLeastSignificantBits());
        // id is a short widened to an int; the reader narrows it back with a cast.
        dest.writeInt(id);
        dest.writeString(sysPath);
        // writeTypedList writes -1 for a null list, and createTypedArrayList reads that back as
        // null. A device without interfaces therefore stays null rather than becoming empty.
        dest.writeTypedList(interfaces);
        dest.writeInt(uniproVendorId);
        dest.writeInt(uniproProductId);
        dest.writeString(firmwareVersion);
        dest.writeString(firmwareType);
        dest.writeString(packageName);
        dest.writeString(minSdk);
        dest.writeInt(capLevel);
        dest.writeInt(capReason);
        dest.writeInt(capVendor);
        dest.writeByteArray(builtInConfigs);
        dest.writeByteArray(vendorConfigs);
        dest.writeString(legalUri);
        // -1 stands for no category and matches no ModCategory number, so valueOf gives null on
        // read.
        dest.writeInt(category == null ? -1 : category.getValue());
        // For example, a DOCK device of type DESK writes 1 and then 2. It reads back as DOCK and
        // DOCK.getType(2), which is DESK.
        dest.writeInt(type == null ? -1 : ((ModType) type).getValue());
        dest.writeInt(allowFlashing ? 1 : 0);
        writeProtocols(dest, declaredProtocols);
    }

    public static final Creator<ModDevice> CREATOR = new Creator<ModDevice>() {
        @Override
        public ModDevice createFromParcel(Parcel in) {
            // The constructor arguments are evaluated left to right, in the order the first ten
            // fields were written. The remaining fields are then assigned directly, in write
            // order.
            ModDevice d = new ModDevice(in.readByte(), in.readByte(), in.readInt(), in.readInt(),
                    in.readString(), in.readString(), new UUID(in.readLong(), in.readLong()),
                    (short) in.readInt(), in.readString(), in.createTypedArrayList(Interface.CREATOR));
            d.uniproVendorId = in.readInt();
            d.uniproProductId = in.readInt();
            d.firmwareVersion = in.readString();
            d.firmwareType = in.readString();
            d.packageName = in.readString();
            d.minSdk = in.readString();
            d.capLevel = in.readInt();
            d.capReason = in.readInt();
            d.capVendor = in.readInt();
            d.builtInConfigs = in.createByteArray();
            d.vendorConfigs = in.createByteArray();
            d.legalUri = in.readString();
            d.category = ModCategory.valueOf(in.readInt());
            // The type number is always consumed, even without a category, so the reads after it
            // stay aligned. With a null category the number is dropped and type stays null.
            int type = in.readInt();
            d.type = d.category == null ? null : d.category.getType(type);
            d.allowFlashing = in.readInt() != 0;
            d.declaredProtocols = readProtocols(in);
            return d;
        }

        @Override
        public ModDevice[] newArray(int size) {
            return new ModDevice[size];
        }
    };

    /**
     * Writes the protocol values, or -1 for a null list.
     */
    static void writeProtocols(Parcel dest, List<ModProtocol.Protocol> protocols) {
        // A null list is written as count -1 and an empty one as count 0, so readProtocols returns
        // null or an empty list just as it was sent.
        if (protocols == null) {
            dest.writeInt(-1);
            return;
        }
        // Example: [BATTERY, PTP] goes out as 2, followed by the two protocol values from
        // getValue.
        dest.writeInt(protocols.size());
        for (ModProtocol.Protocol protocol : protocols) {
            dest.writeInt(protocol.getValue());
        }
    }

    static ArrayList<ModProtocol.Protocol> readProtocols(Parcel in) {
        // Mirrors writeProtocols. A negative count gives null; otherwise count values are mapped
        // back through Protocol.toProtocol into a list presized to count.
        int count = in.readInt();
        if (count < 0) {
            return null;
        }
        ArrayList<ModProtocol.Protocol> protocols = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            protocols.add(ModProtocol.Protocol.toProtocol(in.readInt()));
        }
        return protocols;
    }
}
