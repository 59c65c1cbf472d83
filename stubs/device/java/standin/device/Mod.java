/*
 * Lays out a mod's sysfs files as regular files under ROOT and hands each kernel message as a raw
 * string straight to UEventObserverShadow, so observers run on the caller's thread inside attach,
 * detach, report and the other calls, before these return. Nothing happens when the app writes a
 * command file: its writes are acted on only when reactAll runs. Each command file is then emptied
 * and the writes are acted on in the order react checks them.
 */
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an attachable mod and the phone kernel's side of it: lays out the mod's sysfs
 * folders under a fixed root from a few facts, sends the uevents the kernel sends on attach,
 * bundle add and detach (and the mods bridge's error, event, display, codec and USB reports), and
 * reacts to what the app writes as the mod would: '1' to flashmode reboots it into its bootloader,
 * which lists the FIRMWARE protocol; '1' to hotplug lets it come up, '0' keeps it down; in the
 * bootloader, '1' to hotplug makes the staged TFTF image its firmware; '1' to reset restarts it;
 * '1' to rtc_sync syncs its clock; "connect"/"disconnect" to its display's notification turns
 * the display on/off; "add" to a uevent file replays that device's add event. Battery
 * files hold its levels; the phone's mods bridge keeps the current limit it was told. DEVPATH
 * values are relative to /sys, so they lead through "/sys/.." into the root.
 * It also stands in for the maker's signing, for runs here only: its TFTF images, and the manifest
 * of a mod made signed, carry an RSA-SHA256 signature by the key that build/android-gen.sh makes
 * at build time, whose certificate only the test resources hold.
 */
public class Mod {
    public static final String ROOT = "/tmp/modservice-device";
    /** The bootloader's ids, the device's mot_bl_vid_pid. */
    static final int BL_VID = 0x128;
    static final int BL_PID = 0x1;
    /** The UniPro ids of its bridge chip. */
    static final int UNIPRO_MID = 0x126;
    static final int UNIPRO_PID = 0x1000;
    static final String GREYBUS = "/devices/platform/greybus/greybus1";
    static final String MODS_INTERFACES = "/devices/virtual/mods_interfaces";
    static final String FIRMWARE_DIR = ROOT + "/data/misc/firmware";
    static final String BATTERY_DIR = ROOT + "/class/power_supply/gb_ptp";
    /** The phone's system partition (see EnvironmentShadow). */
    static final String SYSTEM = ROOT + "/system";
    /** The mod protocols the phone supports, as its protocol config lists them. */
    static final String[] PHONE_PROTOCOLS = {"I2C", "BATTERY", "LIGHTS", "USB_EXT", "CAMERA_EXT",
        "MODS_DISPLAY", "PTP", "MODS_AUDIO", "RAW"};
    /** The stand-in signing key, made at build time, and its name as its images carry it. */
    static final String KEY_STORE = "target/standin-signing.p12";
    static final String KEY_NAME = "standin-signing";
    private static final AtomicInteger seqnum = new AtomicInteger(1000);
    private static final List<Mod> mods = new ArrayList<>();
    /** Held while this process owns the root: one phone's device tree at a time. */
    private static FileChannel rootLock;
    private static PrivateKey signingKey;

    public final int id;
    public final int vid;
    public final int pid;
    public final BigInteger serial;
    public int firmwareVersion;
    public String vendor = "Vendor";
    public String product = "Mod";
    public int bundleClass;
    public int[] protocols;
    private int capabilityLevel;
    public int batteryLevel = 60;
    /** The kind of its battery, as its power supply tells it (2 supplemental, 3 emergency). */
    public int batteryType;
    /** The built-in config bytes its manifest carries (an "ec://" string), or null. */
    public byte[] builtInConfigs;
    /** Whether its manifest is signed (a certified mod); unsigned, it takes the consent path. */
    public boolean signed;
    /** Manifest bytes to show instead of the ones made from the facts. */
    public byte[] manifest;
    /** Times the app asked the mod to sync its clock with the phone's. */
    public int rtcSyncs;
    /** The current limit the phone's mods bridge was last told for this mod ("low", "full"). */
    public String currentLimit = "";
    /** The last answer the app wrote to the mod's hotplug file ('1', '0'), or 0. */
    public char hotplugAnswer;
    private boolean attached;
    private boolean up;
    private boolean bootloader;

    /** A mod with one bundle (id 1) of the given class, one cport per protocol. */
    public Mod(int id, int vid, int pid, long serial, int firmwareVersion, int bundleClass,
            int... protocols) {
        this.id = id;
        this.vid = vid;
        this.pid = pid;
        this.serial = BigInteger.valueOf(serial).shiftLeft(64).or(BigInteger.valueOf(id));
        this.firmwareVersion = firmwareVersion;
        this.bundleClass = bundleClass;
        this.protocols = protocols;
    }

    /**
     * A fresh, empty device root (the greybus and mods_interfaces trees, the phone's files and
     * its protocol config) and a
     * kernel with no uevent listeners. Another process using the root is waited for.
     */
    public static void reset() {
        if (rootLock == null) {
            try {
                rootLock = FileChannel.open(Paths.get(ROOT + ".lock"), StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE);
                rootLock.lock();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        UEventObserverShadow.reset();
        synchronized (mods) {
            mods.clear();
        }
        delete(new File(ROOT));
        new File(ROOT + GREYBUS).mkdirs();
        new File(ROOT + MODS_INTERFACES).mkdirs();
        new File(FIRMWARE_DIR).mkdirs();
        new File(ROOT + "/dev").mkdirs();
        new File(ROOT + "/devices/platform/mods_ap/modules").mkdirs();
        write(ROOT + "/devices/platform/mods_ap/usb_priority", "");
        StringBuilder config = new StringBuilder("<permissions>\n");
        for (String protocol : PHONE_PROTOCOLS) {
            config.append("    <modprotocol name=\"").append(protocol).append("\" />\n");
        }
        new File(SYSTEM + "/etc/permissions").mkdirs();
        write(SYSTEM + "/etc/permissions/com.motorola.mod.protocols.xml",
                config.append("</permissions>\n").toString());
    }

    /** Lets every attached mod react to what was written to its files since the last call. */
    public static void reactAll() {
        List<Mod> copy;
        synchronized (mods) {
            copy = new ArrayList<>(mods);
        }
        for (Mod m : copy) {
            m.react();
        }
    }

    public boolean isUp() {
        return up;
    }

    String modsInterfacesPath() {
        return ROOT + MODS_INTERFACES + "/" + id;
    }

    String interfacePath() {
        return ROOT + GREYBUS + "/1-" + id;
    }

    String bundlePath() {
        return interfacePath() + "/1-" + id + ".1";
    }

    /** Plugs the mod in: its mods_interfaces folder appears and the kernel announces it. */
    public void attach() {
        synchronized (mods) {
            if (!mods.contains(this)) {
                mods.add(this);
            }
        }
        attached = true;
        String dir = modsInterfacesPath();
        new File(dir).mkdirs();
        write(dir + "/manifest", manifestBytes());
        write(dir + "/vid", "0x" + Integer.toHexString(vid));
        write(dir + "/pid", "0x" + Integer.toHexString(pid));
        write(dir + "/unipro_mid", "0x" + Integer.toHexString(UNIPRO_MID));
        write(dir + "/unipro_pid", "0x" + Integer.toHexString(UNIPRO_PID));
        write(dir + "/serial", "0x" + serial.toString(16));
        write(dir + "/fw_version", String.format("0x%08x", firmwareVersion));
        write(dir + "/vendor_updates", "yes");
        write(dir + "/capability_level", Integer.toString(capabilityLevel));
        write(dir + "/capability_reason", "0");
        write(dir + "/capability_vendor", "0");
        for (String f : new String[] {"hotplug", "flashmode", "reset", "rtc_sync", "uevent"}) {
            write(dir + "/" + f, "");
        }
        new File(ROOT + "/devices/platform/mods_ap/modules/" + id).mkdirs();
        write(ROOT + "/devices/platform/mods_ap/modules/" + id + "/current_limit", "");
        if (!bootloader && declares(0x45)) {
            battery();
        }
        send("add", MODS_INTERFACES + "/" + id, "SUBSYSTEM=mods_interfaces");
    }

    /** Unplugs the mod: its bundles, its interface and then its mods_interfaces folder go. */
    public void detach() {
        goDown();
        attached = false;
        delete(new File(modsInterfacesPath()));
        if (declares(0x45)) {
            delete(new File(BATTERY_DIR));
        }
        send("remove", MODS_INTERFACES + "/" + id, "SUBSYSTEM=mods_interfaces");
        synchronized (mods) {
            mods.remove(this);
        }
    }

    /** The mod reports a changed capability level. */
    public void changeCapability(int level) {
        capabilityLevel = level;
        write(modsInterfacesPath() + "/capability_level", Integer.toString(level));
        send("change", MODS_INTERFACES + "/" + id, "SUBSYSTEM=mods_interfaces",
                "MOD_EVENT=CAPABILITY_CHANGED");
    }

    /** The mods bridge reports an error or event of this mod ("MOD_ERROR=..." or "MOD_EVENT=..."). */
    public void report(String... keyValues) {
        String[] kv = new String[keyValues.length + 1];
        kv[0] = "SUBSYSTEM=mods_ap";
        System.arraycopy(keyValues, 0, kv, 1, keyValues.length);
        send("change", "/devices/platform/mods_ap", kv);
    }

    /** The mod's display reports being connected or disconnected. */
    public void display(boolean connected) {
        send("change", GREYBUS + "/1-" + id + "/1-" + id + ".1/display/display" + id,
                "SUBSYSTEM=display",
                "DISPLAY_EXT=" + (connected ? "connect" : "disconnect"));
    }

    /** The mods codec reports the audio devices the mod offers ("mods_codec_in_devices=..."). */
    public void codec(String devices) {
        String dir = "/devices/platform/mods_codec";
        new File(ROOT + dir).mkdirs();
        write(ROOT + dir + "/mods_codec_devices", devices);
        send("change", dir, "SUBSYSTEM=platform", "MODALIAS=platform:mods_codec");
    }

    /** The battery files of the mod's power supply, holding its levels. */
    private void battery() {
        new File(BATTERY_DIR).mkdirs();
        write(BATTERY_DIR + "/charging_enabled", "1");
        write(BATTERY_DIR + "/capacity", Integer.toString(batteryLevel));
        write(BATTERY_DIR + "/current_now", "500000");
        write(BATTERY_DIR + "/voltage_now", "3800000");
        write(BATTERY_DIR + "/temp", "250");
        write(BATTERY_DIR + "/health", "1");
        write(BATTERY_DIR + "/charge_mode", "0");
    }

    public static String batteryFile(String name) {
        return read(BATTERY_DIR + "/" + name);
    }

    boolean declares(int protocol) {
        for (int p : protocols) {
            if (p == protocol) {
                return true;
            }
        }
        return false;
    }

    private void react() {
        String dir = modsInterfacesPath();
        String hotplug = take(dir + "/hotplug");
        String flashmode = take(dir + "/flashmode");
        String reset = take(dir + "/reset");
        if (take(dir + "/rtc_sync").startsWith("1")) {
            rtcSyncs++;
        }
        String limit = take(ROOT + "/devices/platform/mods_ap/modules/" + id + "/current_limit");
        if (!limit.isEmpty()) {
            currentLimit = limit.split("\0")[0];
        }
        if (!attached) {
            return;
        }
        if (!hotplug.isEmpty()) {
            hotplugAnswer = hotplug.charAt(0);
        }
        String display = interfacePath() + "/1-" + id + ".1/display/display" + id;
        String notification = take(display + "/notification");
        if (notification.startsWith("connect") || notification.startsWith("disconnect")) {
            boolean on = notification.startsWith("connect");
            write(display + "/state", on ? "on" : "off");
            display(on);
        }
        replayAdds(interfacePath());
        replayAdds(dir);
        if (reset.startsWith("1")) {
            detach();
            attach();
        } else if (flashmode.startsWith("1") && !bootloader) {
            // Reboots into its bootloader, which enumerates with the FIRMWARE protocol
            detach();
            bootloader = true;
            attach();
        } else if (hotplug.startsWith("1") && bootloader) {
            Integer version = stagedImageVersion();
            if (version != null) {
                firmwareVersion = version;
                detach();
                bootloader = false;
                attach();
            } else {
                // Nothing staged to boot: it restarts in its bootloader
                detach();
                attach();
            }
        } else if (hotplug.startsWith("1") && !up) {
            comeUp();
        }
    }

    private void replayAdds(String dir) {
        File[] files = new File(dir).exists() ? walk(new File(dir)) : new File[0];
        for (File f : files) {
            if (f.getName().equals("uevent") && take(f.getPath()).startsWith("add")) {
                String path = f.getParent().substring(ROOT.length());
                if (path.startsWith(MODS_INTERFACES)) {
                    send("add", path, "SUBSYSTEM=mods_interfaces");
                } else if (path.equals(GREYBUS + "/1-" + id)) {
                    send("add", path, "SUBSYSTEM=greybus", "DEVTYPE=greybus_interface",
                            "INTERFACE=" + id);
                } else {
                    send("add", path, "SUBSYSTEM=greybus", "DEVTYPE=greybus_bundle",
                            "INTERFACE=" + id, "BUNDLE=1");
                }
            }
        }
    }

    private void comeUp() {
        up = true;
        String iface = interfacePath();
        new File(iface).mkdirs();
        write(iface + "/vendor_id", Integer.toHexString(vid));
        write(iface + "/product_id", Integer.toHexString(pid));
        write(iface + "/vendor_string", vendor);
        write(iface + "/product_string", product);
        write(iface + "/uevent", "");
        String bundle = bundlePath();
        new File(bundle).mkdirs();
        write(bundle + "/bundle_class", String.format("0x%02x", bundleClass));
        StringBuilder connections = new StringBuilder();
        for (int i = 0; i < protocols.length; i++) {
            connections.append("CONN=").append(i + 1).append(",PROT=").append(protocols[i])
                    .append(",STATE=2;");
        }
        write(bundle + "/connections", connections.toString());
        write(bundle + "/uevent", "");
        // Its files are all in place before the kernel announces the interface and its bundle
        send("add", GREYBUS + "/1-" + id, "SUBSYSTEM=greybus", "DEVTYPE=greybus_interface",
                "INTERFACE=" + id);
        send("add", GREYBUS + "/1-" + id + "/1-" + id + ".1", "SUBSYSTEM=greybus",
                "DEVTYPE=greybus_bundle", "INTERFACE=" + id, "BUNDLE=1");
        classDevices("add");
        if (declares(0x45)) {
            String ptp = GREYBUS + "/1-" + id + "/1-" + id + ".1/power_supply/gb_ptp";
            new File(ROOT + ptp).mkdirs();
            write(ROOT + ptp + "/internal_send", Integer.toString(batteryType));
            send("add", ptp, "SUBSYSTEM=power_supply", "POWER_SUPPLY_NAME=gb_ptp");
        }
    }

    /**
     * The class devices of the connections that have one, made or removed: a /dev node (I2C,
     * RAW) or a sysfs folder with its attribute (LIGHTS brightness, MODS_DISPLAY state).
     */
    private void classDevices(String action) {
        for (int p : protocols) {
            String subsystem = p == 0x03 ? "i2c-dev" : p == 0xfe ? "gb_raw" : p == 0x0f ? "leds"
                    : p == 0x44 ? "display" : null;
            if (subsystem == null) {
                continue;
            }
            String name = subsystem + id;
            String path = GREYBUS + "/1-" + id + "/1-" + id + ".1/" + subsystem + "/" + name;
            boolean node = p == 0x03 || p == 0xfe;
            if (!"add".equals(action)) {
                delete(new File(node ? ROOT + "/dev/" + name : ROOT + path));
            } else if (node) {
                write(ROOT + "/dev/" + name, "");
            } else {
                new File(ROOT + path).mkdirs();
                write(ROOT + path + (p == 0x0f ? "/brightness" : "/state"), p == 0x0f ? "0" : "off");
                if (p == 0x44) {
                    write(ROOT + path + "/notification", "");
                }
            }
            // A regular file stands for a node, so its device numbers read as 0
            send(action, path, node ? new String[] {"SUBSYSTEM=" + subsystem, "DEVNAME=.." + ROOT
                    + "/dev/" + name, "MAJOR=0", "MINOR=0"} : new String[] {"SUBSYSTEM=" + subsystem});
        }
    }

    /** What the app wrote to one of the mod's /dev nodes or class device attributes. */
    public String classDeviceFile(String subsystem, String file) {
        String name = subsystem + id;
        return read(file == null ? ROOT + "/dev/" + name
                : interfacePath() + "/1-" + id + ".1/" + subsystem + "/" + name + "/" + file);
    }

    private void goDown() {
        if (!up) {
            return;
        }
        up = false;
        classDevices("remove");
        send("remove", GREYBUS + "/1-" + id + "/1-" + id + ".1", "SUBSYSTEM=greybus",
                "DEVTYPE=greybus_bundle", "INTERFACE=" + id, "BUNDLE=1");
        send("remove", GREYBUS + "/1-" + id, "SUBSYSTEM=greybus", "DEVTYPE=greybus_interface",
                "INTERFACE=" + id);
        delete(new File(interfacePath()));
    }

    /** The version in the TFTF image the app staged for this mod, or null when there is none. */
    private Integer stagedImageVersion() {
        String prefix = String.format("gmp_%08x_%08x_%08x_%08x_", UNIPRO_MID, UNIPRO_PID, vid, pid);
        File[] staged = new File(FIRMWARE_DIR).listFiles((d, n) -> n.startsWith(prefix));
        if (staged == null) {
            return null;
        }
        for (File f : staged) {
            try {
                ByteBuffer image = ByteBuffer.wrap(Files.readAllBytes(f.toPath()))
                        .order(ByteOrder.LITTLE_ENDIAN);
                if (image.limit() >= 112 && image.getInt(0) == 0x46544654) {
                    return ((image.getShort(110) & 0xffff) << 16) | (image.getShort(108) & 0xffff);
                }
            } catch (IOException e) {
                // not readable: not an image
            }
        }
        return null;
    }

    /** The greybus manifest: interface, vendor/product strings, ids, one bundle, its cports. */
    public byte[] manifestBytes() {
        if (manifest != null && !bootloader) {
            return manifest;
        }
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        descriptor(d, 1, new byte[] {1, 2, 0, 0});
        string(d, 1, vendor);
        string(d, 2, bootloader ? "Bootloader" : product);
        if (builtInConfigs != null && !bootloader) {
            string(d, 3, String.format("ec://%02x", builtInConfigs.length)
                    + Base64.getEncoder().encodeToString(builtInConfigs));
        }
        ByteBuffer ids = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        ids.putInt(bootloader ? BL_PID : pid).putInt(bootloader ? BL_VID : vid);
        descriptor(d, 5, ids.array());
        descriptor(d, 3, new byte[] {1, (byte) (bootloader ? 0x15 : bundleClass), 0, 0});
        int[] cports = bootloader ? new int[] {0x15} : protocols;
        for (int i = 0; i < cports.length; i++) {
            descriptor(d, 4, new byte[] {(byte) (i + 1), 0, 1, (byte) cports[i]});
        }
        int size = d.size() + 4;
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(size & 0xff);
        m.write(size >> 8);
        m.write(0);
        m.write(2);
        m.write(d.toByteArray(), 0, d.size());
        if (signed) {
            // The signature follows the manifest, whose first two bytes give its own size
            byte[] signature = sign(m.toByteArray());
            m.write(signature, 0, signature.length);
        }
        return m.toByteArray();
    }

    /** The stand-in key's RSA-SHA256 signature over these bytes, one part after the other. */
    static byte[] sign(byte[]... parts) {
        char[] password = "standin".toCharArray();
        try {
            if (signingKey == null) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(KEY_STORE)) {
                    store.load(in, password);
                }
                signingKey = (PrivateKey) store.getKey(KEY_NAME, password);
            }
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey);
            for (byte[] part : parts) {
                signature.update(part);
            }
            return signature.sign();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("no stand-in signing key in " + KEY_STORE, e);
        }
    }

    private static void string(ByteArrayOutputStream d, int id, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        byte[] body = new byte[((6 + b.length + 3) & ~3) - 4];
        body[0] = (byte) b.length;
        body[1] = (byte) id;
        System.arraycopy(b, 0, body, 2, b.length);
        descriptor(d, 2, body);
    }

    private static void descriptor(ByteArrayOutputStream d, int type, byte[] body) {
        int size = body.length + 4;
        d.write(size & 0xff);
        d.write(size >> 8);
        d.write(type);
        d.write(0);
        d.write(body, 0, body.length);
    }

    /**
     * A signed TFTF image for the mod: header with its ids and version, one data section, a
     * signature section (the key's name at +8, the signature at +104 over the header before this
     * section and the data before its own), end.
     */
    public byte[] tftfImage(int versionHigh, int versionLow) {
        int data = 64;
        int signature = 104 + 256;
        ByteBuffer b = ByteBuffer.allocate(512 + data + signature).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x46544654).putInt(4, 512 + data + signature);
        byte[] name = "mod-firmware".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < name.length; i++) {
            b.put(24 + i, name[i]);
        }
        b.putInt(80, UNIPRO_MID).putInt(84, UNIPRO_PID).putInt(88, vid).putInt(92, pid);
        b.putShort(108, (short) versionLow).putShort(110, (short) versionHigh);
        b.put(112, (byte) 1).putInt(120, data);
        b.put(132, (byte) 0x80).putInt(140, signature);
        b.put(152, (byte) 0xfe);
        byte[] image = b.array();
        byte[] key = (KEY_NAME + "@").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(key, 0, image, 512 + data + 8, key.length);
        byte[] signed = sign(Arrays.copyOf(image, 132), Arrays.copyOfRange(image, 512, 512 + data));
        System.arraycopy(signed, 0, image, 512 + data + 104, signed.length);
        return image;
    }

    /** One kernel message: ACTION, DEVPATH (relative to /sys), the keys, SEQNUM. */
    static void send(String action, String path, String... keyValues) {
        StringBuilder raw = new StringBuilder();
        raw.append(action).append('@').append("/..").append(ROOT).append(path).append('\0');
        raw.append("ACTION=").append(action).append('\0');
        raw.append("DEVPATH=/..").append(ROOT).append(path).append('\0');
        for (String kv : keyValues) {
            raw.append(kv).append('\0');
        }
        raw.append("SEQNUM=").append(seqnum.incrementAndGet()).append('\0');
        UEventObserverShadow.send(raw.toString());
    }

    /** What the app wrote to a command file; the file is left empty, as a sysfs store is. */
    private static String take(String path) {
        String s = read(path);
        if (!s.isEmpty()) {
            write(path, "");
        }
        return s;
    }

    static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    static void write(String path, String text) {
        write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    static void write(String path, byte[] bytes) {
        try {
            Files.write(new File(path).toPath(), bytes);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    private static File[] walk(File dir) {
        List<File> all = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                if (c.isDirectory()) {
                    for (File f : walk(c)) {
                        all.add(f);
                    }
                } else {
                    all.add(c);
                }
            }
        }
        return all.toArray(new File[0]);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
