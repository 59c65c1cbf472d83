package com.motorola.modservice;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ManifestParser {

    private static final boolean debug = ModManagerService.adbInsecure;


    /**
     * Rounds x up to a multiple of n, which must be a power of two for the mask to work; for
     * example, alignUp(11, 4) = (11 + 3) & ~3 = 12.
     */
    private static int alignUp(int x, int n) {
        return (x + (n - 1)) & ~(n - 1);
    }

    /**
     * Used only to label log messages.
     */
    private static String typeName(int type) {
        switch (type) {
            case 1: {
                return "interface";
            }
            case 2: {
                return "string";
            }
            case 3: {
                return "bundle";
            }
            case 4: {
                return "cport";
            }
            case 5: {
                return "ids";
            }
            case 0: {
                return "invalid";
            }
            default: {
                return "unknown";
            }
        }
    }

    /**
     * Records where a validated descriptor's header starts, its total length and its type byte;
     * the bodies are read later at offset + 4.
     */
    private static class ManifestDescriptor {
        int size;
        int offset;
        int type;
    }

    /** @return The total size of the descriptor or -1 if failed */
    private static int parseDescriptor(List<ManifestDescriptor> desc, byte[] data, int offset) {
        // Every accepted type needs at least 8 bytes, so a successful result always advances the
        // caller's offset and the walk cannot stall on a zero size.
        int size = data.length;
        int remaining = size - offset;
        // Descriptor header: 2-byte size, 1-byte type, 1 reserved byte
        if (remaining < 4) {
            Log.e("ManifestParser", "manifest too small (" + remaining + " < 4)");
            return -1;
        }
        // Little-endian 16-bit size: bytes 0x0C then 0x00 give 12. The high byte is masked after
        // shifting, so sign extension cannot leak into the result.
        int descSize = (data[offset] & 0xff)
                | ((data[offset + 1] << 8) & 0xff00);
        if (descSize > remaining) {
            Log.e("ManifestParser", "descriptor too big (" + descSize + " < "
                    + remaining + ")");
            return -1;
        }

        // Each type allows exactly one size: interface, bundle and cport take 8 bytes, ids takes
        // 12, and a string takes 6 plus its length, rounded up to a multiple of 4.
        int minDescSize = 0;
        int type = (data[offset + 2] & 0xff);
        switch (type) {
            case 1: {
                minDescSize = 8;
                break;
            }
            case 3: {
                minDescSize = 8;
                break;
            }
            case 4: {
                minDescSize = 8;
                break;
            }
            case 2: {
                // String descriptor body: 1-byte length, 1-byte id, then the bytes
                if (remaining < 6) {
                    Log.e("ManifestParser", typeName(type) + " descriptor too small ("
                            + remaining + " < 6)");
                    return -1;
                }
                byte len = data[offset + 4];
                // For example, a 5-byte string needs 6 + 5 = 11 bytes, aligned to 12, so a
                // declared size of 12 is the only one accepted.
                minDescSize = alignUp(6 + (len & 0xff), 4);
                break;
            }
            case 5: {
                minDescSize = 12;
                break;
            }
            default: {
                Log.e("ManifestParser", "Invalid descriptor type " + type);
                return -1;
            }
        }
        // Larger sizes are rejected just like smaller ones, so no descriptor may carry bytes
        // beyond its aligned length.
        if (descSize < minDescSize) {
            Log.e("ManifestParser", typeName(type) + " descriptor too small (" + descSize
                    + " < " + minDescSize);
            return -1;
        } else if (descSize > minDescSize) {
            Log.e("ManifestParser", typeName(type) + " descriptor size mismatch (want " + descSize
                    + " got " + minDescSize + ")");
            return -1;
        }
        ManifestDescriptor manifestDescriptor = new ManifestDescriptor();
        manifestDescriptor.size = descSize;
        manifestDescriptor.offset = offset;
        manifestDescriptor.type = type;
        desc.add(manifestDescriptor);

        return descSize;
    }

    /** Reads a little-endian 32-bit value. */
    static private int readInt32(byte[] data, int offset) {
        return (data[offset] & 0xff)
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 3] & 0xff) << 24);
    }

    /**
     * Also returns null when the interface descriptor, or either of the two strings it names, is
     * missing.
     */
    static Bundle parseManifest(byte[] manifest) {

        // Header layout: a 2-byte little-endian total size, then the major and minor version
        // bytes.
        if (manifest.length < 4) {
            Log.e("ManifestParser", "short manifest (" + manifest.length + "<4)");
            return null;
        }
        int size = ((manifest[0] & 0xff)
                | ((manifest[1] << 8) & 0xff00));
        // The declared size may be smaller than the array; descriptors are walked only while their
        // start lies below it.
        if (size > manifest.length) {
            Log.e("ManifestParser", "manifest size mismatch (" + manifest.length + "!="
                    + size + ")");
            return null;
        }
        // A positive major byte is refused; the minor byte is never checked.
        if (manifest[2] > 0) {
            Log.e("ManifestParser", "manifest version too new ("
                    + manifest[2] + "."
                    + manifest[3]
                    + " > 0.2)");
            return null;
        }

        List<ManifestDescriptor> desc = new ArrayList<ManifestDescriptor>();
        int offset = 4;
        int len = 0;
        // Descriptors are contiguous from offset 4, and one bad descriptor rejects the whole
        // manifest.
        while (offset < size) {
            len = parseDescriptor(desc, manifest, offset);
            if (len < 0) {
                return null;
            }
            offset += len;
        }
        SparseArray<ManifestDescriptor> strs = new SparseArray<ManifestDescriptor>();
        ManifestDescriptor ifaceDesc = null;
        // pid and vid stay -1 when no ids descriptor is present.
        int pid = -1;
        int vid = -1;
        int verMajor = manifest[2];
        int verMinor = manifest[3];

        ArrayList<Integer> ifaceId = new ArrayList<Integer>();
        ArrayList<Integer> supportedProtocols = new ArrayList<Integer>();
        Bundle ifaceToProto = new Bundle();
        Bundle ifaceToCPort = new Bundle();
        // Descriptor bodies start right after the 4-byte header
        for (ManifestDescriptor d : desc) {
            switch (d.type) {
                case 1:
                    // If several interface descriptors appear, only the last one is kept.
                    ifaceDesc = d;
                    break;
                case 2:
                    // Strings are keyed by their id byte, and a later string with the same id
                    // replaces the earlier one.
                    int id = manifest[d.offset + 4 + 1] & 0xff;
                    strs.append(id, d);
                    break;
                case 5:
                    // The two 32-bit values sit at body offsets 0 and 4.
                    pid = readInt32(manifest, d.offset + 4);
                    vid = readInt32(manifest, d.offset + 4 + 4);
                    break;
                case 3:
                    // Body byte 0 becomes the key in i2cs, and body byte 1 is both its value and
                    // the entry added to the ifaces list.
                    int iface = manifest[d.offset + 4] & 0xff;
                    int ifaceCId = manifest[d.offset + 4 + 1] & 0xff;
                    ifaceId.add(ifaceCId);
                    ifaceToCPort.putInt(Integer.toString(iface), ifaceCId);
                    break;
                case 4:
                    // Body byte 2 keys the i2ps array, and body byte 3 is appended to that array
                    // and to the protocols list. For example, cport descriptors with bytes (5, 1)
                    // and then (5, 2) leave key "5" mapped to {1, 2}.
                    int proto = manifest[d.offset + 4 + 2] & 0xff;
                    int cportId = manifest[d.offset + 4 + 3] & 0xff;
                    supportedProtocols.add(cportId);
                    String key = Integer.toString(proto);
                    // Bundle arrays cannot grow, so a copy one element longer is built and stored
                    // under the same key.
                    int[] existing = ifaceToProto.getIntArray(key);
                    if (existing == null) {
                        int[] value = new int[1];
                        value[0] = cportId;
                        ifaceToProto.putIntArray(key, value);
                    } else {
                        int[] value = new int[existing.length + 1];
                        System.arraycopy(existing, 0, value, 0, existing.length);
                        value[existing.length] = cportId;
                        ifaceToProto.putIntArray(key, value);
                    }
                    break;
            }
        }
        if (ifaceDesc == null) {
            Log.e("ManifestParser", "manifest doesn't include interface descriptor");
            return null;
        }
        // Interface body byte 0 names the vendor string and byte 1 names the product string.
        int vendorStrId = manifest[ifaceDesc.offset + 4] & 0xff;
        ManifestDescriptor vendorStr = strs.get(vendorStrId);
        if (vendorStr == null) {
            Log.e("ManifestParser", "can't find string with id " + vendorStrId);
            return null;
        }
        // Removing the vendor and product strings keeps them out of the prefix scan below. It also
        // means that a product id equal to the vendor id is not found, which rejects the manifest.
        strs.remove(vendorStrId);
        // The characters start two bytes into the body, after the length and id bytes, and are
        // decoded with the platform default charset.
        byte[] vendorStrBytes = new byte[manifest[vendorStr.offset + 4] & 0xff];
        System.arraycopy(manifest,
                vendorStr.offset + 4 + 2,
                vendorStrBytes, 0, vendorStrBytes.length);
        String vendor = new String(vendorStrBytes);

        int productStrId = manifest[ifaceDesc.offset + 4 + 1] & 0xff;
        ManifestDescriptor productStr = strs.get(productStrId);
        if (productStr == null) {
            Log.e("ManifestParser", "can't find string with id " + productStrId);
            return null;
        }
        strs.remove(productStrId);
        byte[] productStrBytes = new byte[manifest[productStr.offset + 4] & 0xff];
        System.arraycopy(manifest,
                productStr.offset + 4 + 2,
                productStrBytes, 0, productStrBytes.length);
        String product = new String(productStrBytes);

        /* defaults */
        String pkg = null;
        String li = null;
        byte[] bic = null;
        byte[] vc = null;
        String minSDK = null;
        int category = 256;
        int type = 256;

        // Remaining strings are visited in ascending id order, so when two share a prefix, the one
        // with the higher id wins.
        for (int i = 0; i < strs.size(); i++) {
            ManifestDescriptor manifestDescriptor = strs.valueAt(i);
            byte[] strBytes = new byte[manifest[manifestDescriptor.offset + 4] & 0xff];
            System.arraycopy(manifest,
                    manifestDescriptor.offset + 4 + 2,
                    strBytes,
                    0,
                    strBytes.length);
            String str = new String(strBytes);
            if (str.startsWith("pkg://")) {
                pkg = str.substring("pkg://".length());
            } else if (str.startsWith("ec://")) {
                byte[][] configs = parseExtendedConfigs(str);
                // A null result from a failed decode leaves bic and vc null.
                if (configs != null && configs.length == 2) {
                    bic = configs[0];
                    vc = configs[1];
                }
            } else if (str.startsWith("li://")) {
                li = str.substring("li://".length());
            } else if (str.startsWith("cat://")) {
                int[] categoryInfo = parseCategory(str);
                if (categoryInfo != null && categoryInfo.length == 2) {
                    category = categoryInfo[0];
                    type = categoryInfo[1];
                }
            } else if (str.startsWith("minSDK://")) {
                minSDK = str.substring("minSDK://".length());
            }
        }

        if (debug) {
            Log.i("ManifestParser", "validating " + product + " by " + vendor);
        }

        // Absent optional fields are stored as null values, so the keys are always present.
        Bundle bundle = new Bundle();
        bundle.putString("product", product);
        bundle.putString("vendor", vendor);
        // This is the header's declared size, not the array length.
        bundle.putInt("size", size);
        bundle.putIntegerArrayList("ifaces", ifaceId);
        bundle.putIntegerArrayList("protocols", supportedProtocols);
        bundle.putString("package", pkg);
        bundle.putByteArray("bic", bic);
        bundle.putByteArray("vc", vc);
        bundle.putString("li", li);
        bundle.putBundle("i2ps", ifaceToProto);
        bundle.putBundle("i2cs", ifaceToCPort);
        bundle.putString("minSDK", minSDK);
        bundle.putInt("verma", verMajor);
        bundle.putInt("vermi", verMinor);
        bundle.putInt("vid", vid);
        bundle.putInt("pid", pid);

        bundle.putInt("category", category);
        bundle.putInt("type", type);

        return bundle;
    }

    private static byte[][] parseExtendedConfigs(final String str) {
        // Both slots start null, so an early return leaves any section not yet decoded as null.
        byte[][] configs = new byte[2][];
        final int strLength = str.length();
        final int prefixLength = "ec://".length();
        // Length field must be at least 2 hexadecimal characters
        if (strLength < (prefixLength + 2)) {
            return configs;
        }
        if (debug) {
            Log.i("ManifestParser", "Extended configs: " + str);
        }
        int charCount;
        String itemStr = str.substring(prefixLength, prefixLength + 2);
        try {
            // An invalid hex count becomes 0, so no built-in bytes are decoded and the vendor
            // count is read from the next two characters.
            charCount = Integer.parseInt(itemStr, 16);
        } catch (NumberFormatException e) {
            charCount = 0;
            if (debug) {
                Log.w("ManifestParser", "Invalid length of built-in config items");
            }
        }
        // Every 3 data bytes are encoded in 4 bytes. Count filling bytes if not 3x
        int padding = ((charCount % 3) != 0) ? (3 - charCount % 3) : 0;
        // For example, a count of 5 needs 1 filler byte, so (5 + 1) / 3 * 4 = 8 Base64 characters
        // follow the count.
        final int encodedLength = (charCount + padding) / 3 * 4; // get size that we are going to decode
        if (strLength < (prefixLength + 2 + encodedLength)) {
            // must not exceed the length of the string
            return configs;
        }

        if (charCount > 0) {
            String encoded = str.substring(prefixLength + 2, prefixLength + 2 + encodedLength);
            try {
                byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
                ByteBuffer buffer = ByteBuffer.wrap(decoded);
                configs[0] = new byte[charCount];
                buffer.get(configs[0]);
            } catch (IllegalArgumentException | BufferUnderflowException e) {
                Log.w("ManifestParser", "Invalid built-in config items");
                return null;
            }
        }

        // prefix + length bytes + encoded built-in config items
        if (strLength < (prefixLength + 2 + encodedLength + 2)) {
            // vendor-fields are optional
            return configs;
        }
        // The vendor count sits right after the built-in Base64 text; for a 5-byte built-in
        // section it starts at index 5 + 2 + 8 = 15.
        itemStr = str.substring((prefixLength + 2 + encodedLength),
                (prefixLength + 2 + encodedLength + 2));
        try {
            charCount = Integer.parseInt(itemStr, 16);
        } catch (NumberFormatException e) {
            charCount = 0;
            if (debug) {
                Log.w("ManifestParser", "Invalid length of vendor config items");
            }
        }

        // Every 3 data bytes are encoded in 4 bytes. Count filling bytes if not 3x
        padding = ((charCount % 3) != 0) ? (3 - charCount % 3) : 0;
        // get size that we are going to decode
        final int encodedVendorLength = (charCount + padding) / 3 * 4;
        // must not exceed the length of the string
        if (strLength < (prefixLength + 2 + encodedLength + 2 + encodedVendorLength)) {
            // Truncated vendor data keeps the built-in section already decoded and leaves slot 1
            // null.
            return configs;
        }

        if (charCount > 0) {
            int offset = prefixLength + 2 + encodedLength + 2;
            String encoded = str.substring(
                    offset, offset + encodedVendorLength);
            try {
                byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
                ByteBuffer buffer = ByteBuffer.wrap(decoded);
                configs[1] = new byte[charCount];
                // As with the built-in section, a decoded payload shorter than the count fails the
                // whole string.
                buffer.get(configs[1]);
            } catch (IllegalArgumentException | BufferUnderflowException e) {
                Log.w("ManifestParser", "Invalid vendor config items");
                return null;
            }
        }

        return configs;
    }

    private static int[] parseCategory(final String str) {
        final int strLength = str.length();
        final int prefixLength = "cat://".length();
        // Must be at least 4 hexadecimal characters
        int categoryInfo[] = new int[2];
        if ((strLength - prefixLength) < categoryInfo.length * 2) {
            return null;
        }

        int offset = prefixLength;
        try {
            categoryInfo[0] = Integer.valueOf(str.substring(offset, offset + 2), 16);
            offset += 2;
            categoryInfo[1] = Integer.valueOf(str.substring(offset, offset + 2), 16);
        } catch (NumberFormatException e) {
            if (debug) {
                Log.w("ManifestParser", "Invalid category information");
            }
            return null;
        }

        return categoryInfo;
    }
}
