/*
 * Validates, stages and flashes firmware for attached mod devices. Incoming URIs are split by
 * their first four bytes into TFTF images and other files. TFTF images are checked against the
 * device's ids, optionally signature-checked, copied to staging paths listed in pendingFiles, and
 * the device is then switched into flash mode through the hotplug store. Other files go to the OEM
 * subsystem flasher; when both kinds are given, the TFTF load waits as pendingTask and is posted
 * to the handler once the flasher reports success. FlashRecords keyed by vendor id, product id and
 * unique id carry the expected image version until a result is broadcast, and the shared lists and
 * pendingTask are guarded by this object's monitor.
 */
package com.motorola.modservice;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.mod.ModDevice;
import com.motorola.mod.Utils;
import com.motorola.modservice.util.os.UserHandles;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ModFirmwareLoader implements ModStateCallback {
    /**
     * Mirrors ModManagerService.adbInsecure and gates most of the logging below; error paths in
     * signature handling log regardless.
     */
    static final boolean debug = ModManagerService.adbInsecure;
    static final String TAG = "ModFirmwareLoader";
    /**
     * Compared with the first four header bytes read little-endian; the offsets below are byte
     * positions in the TFTF header or its section table.
     */
    private static final int TFTF_FILE_MAGIC = 0x46544654;
    /**
     * The section table starts at TFTF_TOTAL_HEADER_SIZE; each entry is 20 bytes, with its type in
     * byte 0 and its data size as an int at byte 8.
     */
    private static final int TFTF_HEADER_SKIP = 20;
    private static final int TFTF_IMAGE_DATA_SIZE = 8;
    /**
     * Section type byte for a signature block; TFTF_FILE_END marks the last table entry.
     */
    private static final int TFTF_SIGNATURE = 0x80;
    /**
     * Inside a signature section's data, the key name is 96 bytes at offset 8 and the signature
     * bytes start at offset 104.
     */
    private static final int TFTF_SIGNATURE_KEY_NAME = 8;
    private static final int TFTF_KEY_NAME_LENGTH = 96;
    private static final int TFTF_SIGNATURE_HASH_START = 104;
    private static final int TFTF_FILE_END = 0xFE;
    /**
     * Section data begins right after this 512-byte header, so a section's data offset is 512 plus
     * the sizes of the sections before it.
     */
    private static final int TFTF_HEADER_SIZE = 512;
    private static final int TFTF_NAME_OFFSET = 24;
    private static final int TFTF_REVISION = 72;
    private static final int TFTF_MANUF_ID = 80;
    private static final int TFTF_PROD_ID = 84;
    private static final int TFTF_VENDOR_ID = 88;
    private static final int TFTF_VENDOR_PROD_ID = 92;
    private static final int TFTF_IMAGE_VERSION_LOW = 108;
    private static final int TFTF_IMAGE_VERSION_HIGH = 110;
    private static final int TFTF_TOTAL_HEADER_SIZE = 112;
    /**
     * Length of the zero-terminated package-name field that starts at TFTF_NAME_OFFSET.
     */
    private static final int FILE_NAME_LENGTH = 48;
    /**
     * File names read under the apba_ctrl_path directory; each id file holds hexadecimal text.
     */
    private static final String FW_VERSION_FILE = "fw_version";
    private static final String FW_VERSION_STRING_FILE = "fw_version_str";
    private static final String UNIPRO_MID_FILE = "unipro_mid";
    private static final String UNIPRO_PID_FILE = "unipro_pid";
    private static final String VENDOR_ID_FILE = "vid";
    private static final String PRODUCT_ID_FILE = "pid";

    /**
     * Supplies device info by vendor and product id, switches devices into flash mode and receives
     * the final firmware status.
     */
    private ModHotplugManager store;
    /**
     * Flashes the files that aren't TFTF images and reports back through the ModStateCallback
     * methods.
     */
    private OemSubsystemManager flasher;
    /**
     * Listeners told about the URIs of a starting update and about each result; iterated and
     * changed only under the monitor.
     */
    private ArrayList<ModEventListener> observers;
    /**
     * One record per device whose update is in flight, matched on vendor id, product id and unique
     * id.
     */
    private ArrayList<FlashRecord> records;
    /**
     * Paths of staged TFTF copies; null until the first loadFirmwareFiles call, and treated by the
     * readers below as no staged files.
     */
    private ArrayList<String> pendingFiles; // Initialize only when needed
    private Handler handler;
    /**
     * A deferred TftfLoadTask, set only when TFTF and non-TFTF files arrive together;
     * handleUpdateResult posts it after the flasher succeeds and broadcastFlashDone clears it.
     */
    private Runnable pendingTask;
    private Context context;
    /**
     * Held from the start broadcast to the done broadcast; it isn't reference counted, so the
     * single release in broadcastFlashDone frees it however many acquires came first.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Expected outcome of one update; -1 means not yet known. The version halves come from the
     * first parsed image and later images must match them, and revision picks the staging file
     * name.
     */
    static class FlashRecord {
        String firmwareVersion;
        int versionHigh = -1;
        int versionLow = -1;
        int vendorId = -1;
        int productId = -1;
        UUID uniqueId = null;
        int revision;
    }

    ModFirmwareLoader(ModHotplugManager store, OemSubsystemManager flasher,
                      Handler handler, Context context) {
        this.store = store;
        this.flasher = flasher;
        observers = new ArrayList<ModEventListener>();
        pendingFiles = null;
        records = new ArrayList<FlashRecord>();
        this.handler = handler;
        this.context = context;
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.setReferenceCounted(false);
    }

    OemSubsystemManager getFlasher() {
        return flasher;
    }

    String getFirmwareName(int vendorId, int productId) {
        // Returns the stored fwVersion for the device type, or null when the store has no info for
        // that pair.
        ModDeviceInfo info = store.findInfo(vendorId, productId);
        if (info == null) {
            return null;
        }

        return info.fwVersion;
    }

    // Whether a firmware update is in progress for the device with the given
    // vendor id, product id and unique id
    boolean isFlashPending(int vendorId, int productId, UUID uniqueId) {
        // Only devices with a record can be pending, but once one exists the answer comes from
        // shared state: any staged file, deferred task or flasher update in progress makes it
        // true, whichever device it belongs to.
        FlashRecord record = findRecord(vendorId, productId, uniqueId);
        if (record != null) {
            synchronized (this) {
                return ((pendingFiles != null && !pendingFiles.isEmpty())
                    || pendingTask != null || flasher.hasUpdatePending());
            }
        }

        return false;
    }

    // Sort the files into TFTF images and driver-specific images, then load
    // or flash them
    int loadFirmwareFiles(Context context, IBinder caller, ModDevice device,
                          List<Uri> files, Bundle response, boolean verify)
        throws ErrnoException, InterruptedIOException {
        int ret;

        // Preset to formatVersion(-1, -1), which is "0xFFFFFFFF", so every early return still
        // hands the caller a version string.
        response.putString("ver", formatVersion(-1, -1));

        // Allows one update at a time: staged files, a deferred task or a running flasher update
        // all refuse the call with EBUSY. The staging list is created here on first use.
        synchronized (this) {
            if (pendingFiles == null) {
                pendingFiles = new ArrayList<String>();
            }
            else if (!pendingFiles.isEmpty()) {
                return OsConstants.EBUSY;
            }

            // There shouldn't be a pending Task at this point
            if (pendingTask != null || flasher.hasUpdatePending()) {
                return OsConstants.EBUSY;
            }
        }

        ArrayList<Uri> tftfList = new ArrayList<Uri>();
        ArrayList<Uri> firmwareList = new ArrayList<Uri>();

        // Any file that can't be found fails the call with ENOENT, and any file whose descriptor
        // can't be obtained fails it with EINVAL, before anything is loaded or flashed;
        // ErrnoException from reading propagates.
        for (Uri uri : files) {
            try {
                if (isTftfFile(context, uri)) {
                    tftfList.add(uri);
                }
                else {
                    firmwareList.add(uri);
                }
            }
            catch (FileNotFoundException e) {
                return OsConstants.ENOENT;
            }
            catch (IllegalArgumentException e) {
                // The file couldn't be opened
                return OsConstants.EINVAL;
            }
        }

        // EINVAL is what an empty file list returns: both lists stay empty, tftfList becomes null
        // and no branch below changes ret.
        ret = OsConstants.EINVAL;
        do {
            if (tftfList.size() > 0) {
                // First pass is a dry run (loadOnly true, no broadcast): every TFTF image is
                // validated and the version put into the response, but nothing is staged, so a bad
                // image stops the call before the flasher is started.
                ret = loadDeviceFirmware(context, device, tftfList, response,
                                         verify, true, false);
                if (ret != 0) {
                    break;
                }
            }
            else {
                // Null marks that there is no TFTF work for the branches below.
                tftfList = null;
            }

            if (firmwareList.size() > 0) {
                int vendorId = device.getVendorId();
                int productId = device.getProductId();
                UUID uniqueId = device.getUniqueId();
                String packageName = device.getPackage();
                // The deferred task is stored before flashFirmwareFiles runs because that method
                // reads pendingTask to add the TFTF URIs to the start broadcast, and
                // handleUpdateResult posts it when the flasher reports success.
                if (tftfList != null) {
                    synchronized (this) {
                        pendingTask = new TftfLoadTask(context, device,
                                                       tftfList, response, verify);
                    }
                }
                try {
                    ret = flashFirmwareFiles(context, caller, firmwareList,
                                             vendorId, productId,
                                             uniqueId, packageName, device);
                } catch (FileNotFoundException e) {
                    ret = OsConstants.ENOENT;
                }
                // A failed flasher start drops the deferred TFTF load so it can't run later.
                if (ret != 0) {
                    synchronized (this) {
                        pendingTask = null;
                    }
                    break;
                }
            }
            else if (tftfList != null) {
                // TFTF only: this second pass stages the images, broadcasts the start and switches
                // the device into flash mode.
                ret = loadDeviceFirmware(context, device, tftfList, response,
                                         verify, false, true);
            }

            break;
        } while(false);

        return ret;
    }

    int readFirmwareVersion(Context context) {
        // Parses fw_version as hexadecimal into a long and narrows it to int, so an eight-digit
        // value such as "80000000" becomes Integer.MIN_VALUE. Any text parseLong rejects, null
        // included, gives -1.
        int version = -1;
        String fwPath = context.getResources().getString(R.string.apba_ctrl_path);
        fwPath += "/" + FW_VERSION_FILE;
        try {
            String versionString = Utils.readFile(fwPath);
            version = (int)Long.parseLong(versionString, 16);
        } catch (NumberFormatException e) {
            if (debug) Log.w(TAG, "Unable to read apba firmware version", e);
            version = -1;
        }
        return version;
    }

    int loadApbaFirmware(Context context, Uri file, boolean verify)
        throws ErrnoException, InterruptedIOException {

        // Get manuf and product ids from apba control
        String basePath = context.getResources().getString(R.string.apba_ctrl_path);

        // Any id file that fails to parse makes the whole call return ENODEV.
        int unipro_mid = 0, unipro_pid = 0, module_vendor_id = 0, module_prod_id = 0;

        try {
            String vid = Utils.readFile(basePath + "/" + UNIPRO_MID_FILE);
            unipro_mid = (int)Long.parseLong(vid, 16);
            String pid = Utils.readFile(basePath + "/" + UNIPRO_PID_FILE);
            unipro_pid = (int)Long.parseLong(pid, 16);
            vid = Utils.readFile(basePath + "/" + VENDOR_ID_FILE);
            module_vendor_id = (int)Long.parseLong(vid, 16);
            pid = Utils.readFile(basePath + "/" + PRODUCT_ID_FILE);
            module_prod_id = (int)Long.parseLong(pid, 16);
        } catch (NumberFormatException e) {
            if (debug) Log.w(TAG, "Unable to read apba ids", e);
            return OsConstants.ENODEV;
        }

        FlashRecord record = new FlashRecord();
        // Revision 2 names the staged file unless the image header carries a nonzero revision.
        return loadFirmwareImage(context, file, 2, unipro_mid, unipro_pid,
                                 module_vendor_id, module_prod_id, verify,
                                 record, true, false);
    }

    /**
     * Checks after an APBA update: every staged image in the firmware directory whose name starts
     * with the id-based prefix must carry the running ids, the running version and the running
     * package name, and is deleted when it does. Returns 0 also when no file matches the prefix.
     */
    int updateApbaFirmware(Context context) {
        // Get manuf and product ids from apba control
        String basePath = context.getResources().getString(R.string.apba_ctrl_path);
        int unipro_mid = 0, unipro_pid = 0, module_vendor_id = 0, module_prod_id = 0;
        int current_version = -1;
        try {
             String vid = Utils.readFile(basePath + "/" + UNIPRO_MID_FILE);
             unipro_mid = (int)Long.parseLong(vid, 16);
             String pid = Utils.readFile(basePath + "/" + UNIPRO_PID_FILE);
             unipro_pid = (int)Long.parseLong(pid, 16);
             vid = Utils.readFile(basePath + "/" + VENDOR_ID_FILE);
             module_vendor_id = (int)Long.parseLong(vid, 16);
             pid = Utils.readFile(basePath + "/" + PRODUCT_ID_FILE);
             module_prod_id = (int)Long.parseLong(pid, 16);
        } catch (NumberFormatException e) {
            if (debug) Log.w(TAG, "Unable to read apba ids", e);
            return OsConstants.ENODEV;
        }

        // The running version must parse; -1 stops the check with EINVAL.
        current_version = readFirmwareVersion(context);
        if (current_version == -1) {
             // File is missing or corrupt
             return OsConstants.EINVAL;
        }

        // The package name is everything after the first space of fw_version_str, so "1.2 foo"
        // gives "foo"; a string without a space, or an empty one, returns EINVAL.
        String package_name = "";
        String fwFile = basePath + "/" + FW_VERSION_STRING_FILE;
        String version_str = Utils.readFile(fwFile);
        if (!TextUtils.isEmpty(version_str)) {
            int index = version_str.indexOf(' ');
            if (index >= 0) {
                package_name = version_str.substring(index + 1);
            }
        }
        if (TextUtils.isEmpty(package_name)) {
             return OsConstants.EINVAL;
        }

        String firmwareDir = context.getResources().getString(R.string.gb_firmwaredir);
        // The prefix is the gb_firmwareprefix resource formatted with the four ids, the same
        // values used when the staged path was built.
        String firmwarePrefix =
                context.getResources().getString(R.string.gb_firmwareprefix,
                                                unipro_mid, unipro_pid,
                                                module_vendor_id, module_prod_id);
        File dir = new File(firmwareDir);
        for (String fileName : dir.list()) {
            if (fileName.startsWith(firmwarePrefix)) {
                FileDescriptor fd = null;
                String filePath = firmwareDir + "/" + fileName;
                try {
                    // Os.open throws ErrnoException on failure, which the catch below turns into
                    // EIO and so ends the scan of the remaining files.
                    fd = Os.open(filePath, OsConstants.O_RDONLY, 0);
                    if (fd == null) {
                        if (debug) Log.e(TAG, "Unable to open " + filePath);
                        continue;
                    }

                    // Reads up to 512 bytes, looping over short reads; end of file stops early and
                    // leaves the rest of the buffer zero.
                    byte[] image_header = new byte[TFTF_HEADER_SIZE];
                    int length = 0, diff = image_header.length;
                    while (diff > 0) {
                        length = Os.read(fd, image_header, image_header.length - diff, diff);
                        if (length <= 0) break;
                        diff -= length;
                    }

                    // A file with any id that differs is skipped; continue still runs the finally
                    // block, so its descriptor is closed.
                    int tftf_header_manuf_id = readIntLE(image_header, TFTF_MANUF_ID);
                    if (tftf_header_manuf_id != unipro_mid) {
                       continue;
                    }
                    int tftf_header_prod_id = readIntLE(image_header, TFTF_PROD_ID);
                    if (tftf_header_prod_id != unipro_pid) {
                       continue;
                    }
                    int tftf_header_vendor_id = readIntLE(image_header, TFTF_VENDOR_ID);
                    if (tftf_header_vendor_id != module_vendor_id) {
                       continue;
                    }
                    int tftf_header_vend_prod_id = readIntLE(image_header, TFTF_VENDOR_PROD_ID);
                    if (tftf_header_vend_prod_id != module_prod_id) {
                       continue;
                    }

                    short version_low = readShortLE(image_header, TFTF_IMAGE_VERSION_LOW);
                    short version_high = readShortLE(image_header, TFTF_IMAGE_VERSION_HIGH);
                    // The high half is shifted into the top 16 bits and the low half masked so its
                    // sign can't spread, e.g. high 0x0001 and low 0x0203 give 0x00010203.
                    int firmware_version = (0xFFFF0000 & (version_high << 16))
                            | (0xFFFF & version_low);
                    // A version mismatch returns EFAULT at once and leaves this and any later
                    // files in place.
                    if (firmware_version != current_version) {
                        if (debug) Log.e(TAG,
                                "APBA firmware version mismatches with the one in the firmware folder, maybe last update failed"
                                + firmware_version + ":" + current_version);
                        return OsConstants.EFAULT;
                    }

                    // The package name is zero-terminated; without a terminator it's empty
                    int nameLength = 0;
                    // Scans the 48-byte field for its first zero byte: "abc" followed by a zero
                    // gives length 3, while a field with no zero keeps nameLength at 0.
                    int position = TFTF_NAME_OFFSET;
                    while (position < TFTF_NAME_OFFSET + FILE_NAME_LENGTH) {
                       if (image_header[position] != 0) {
                           ++position;
                       } else {
                           nameLength = position - TFTF_NAME_OFFSET;
                           break;
                       }
                    }
                    // Decoded with the platform default charset and compared exactly with the
                    // running package name.
                    String packageName = new String(image_header, TFTF_NAME_OFFSET, nameLength);
                    if (!TextUtils.equals(packageName, package_name)) {
                        if (debug) Log.e(TAG,
                                "APBA firmware package name mismatches with the one in the firmware folder, maybe last update failed "
                                + packageName + ":" + package_name);
                        return OsConstants.EFAULT;
                    }

                    if (debug) Log.i(TAG, "APBA update was successful, removing " + filePath);
                    File file = new File(filePath);
                    // Deleted only after every check passed; the result of delete isn't checked.
                    file.delete();
                } catch (Exception e) {
                    if (debug) Log.w(TAG, "Exception in reading firmware image", e);
                    return OsConstants.EIO;
                } finally {
                    // Close failures are ignored so they can't replace the result.
                    if (fd != null) {
                        try {
                            Os.close(fd);
                        } catch (Exception e) {}
                    }
                }
            }
        }
        return 0;
    }

    // Validate and stage the TFTF images for the device, then switch it to
    // flash mode
    private int loadDeviceFirmware(Context context, ModDevice device,
                                   List<Uri> files, Bundle response,
                                   boolean verify, boolean loadOnly,
                                   boolean broadcastStart)
        throws ErrnoException, InterruptedIOException {
        // The device must be non-null and known to the store, otherwise ENODEV. Images get
        // revisions 1, 2, … by list position and share one record, so they must all carry the same
        // version.
        if (device != null) {
            ModDeviceInfo info = store.findInfo(device.getVendorId(),
                                                device.getProductId());
            if (info != null) {
                int unipro_mid = device.getUniproVendorId();
                int unipro_pid = device.getUniproProductId();
                int module_vendor_id = device.getVendorId();
                int module_prod_id = device.getProductId();
                UUID uuid = device.getUniqueId();

                FlashRecord record = new FlashRecord();
                for (int i = 0; i < files.size(); i++) {
                    int ret = loadFirmwareImage(context, files.get(i), i + 1,
                                                unipro_mid, unipro_pid,
                                                module_vendor_id, module_prod_id,
                                                verify, record, false, loadOnly);
                    // On the first failure the versions seen so far go into the response, and
                    // every path in pendingFiles is deleted, which undoes the images already
                    // staged.
                    if (ret != 0) {
                        synchronized (this) {
                            response.putString("ver", formatVersion(record.versionHigh,
                                                                    record.versionLow));
                        }
                        deleteIntermediateFiles(context, info.vid, info.pid);
                        return ret;
                    }
                }

                synchronized (this) {
                    response.putString("ver", formatVersion(record.versionHigh,
                                                            record.versionLow));
                }

                // Broadcasting the start also takes the wake lock.
                if (broadcastStart) {
                    broadcastFlashStart(context, module_vendor_id, module_prod_id,
                                        uuid, files);
                }

                // A dry run ends here: no record is stored and the device stays in its current
                // mode.
                if (loadOnly) {
                    return 0;
                }

                // The record lets onFlashResult and broadcastFlashDone find the expected version
                // later; addRecordObject keeps any record that already exists for the same device.
                record.vendorId = module_vendor_id;
                record.productId = module_prod_id;
                record.uniqueId = uuid;
                record.firmwareVersion = device.getFirmwareVersion();
                addRecordObject(record);

                if (debug) Log.i(TAG, "Switching to flash mode for ("
                    + module_vendor_id + ", " + module_prod_id + ")");
                // Mode 1 asks the store to switch to flash mode using the device type's
                // flashModePath.
                store.startFlash(1/*flash mode*/, info.flashModePath,
                                 module_vendor_id, module_prod_id, uuid);
                return 0;
            }
        }

        if (debug) Log.e(TAG, "No such a MOD device " + device);
        return OsConstants.ENODEV;
    }

    private int loadFirmwareImage(Context context, Uri file, int revision,
                              int unipro_mid, int unipro_pid,
                              int module_vendor_id, int module_prod_id,
                              boolean verify, FlashRecord record,
                              boolean isApba, boolean loadOnly)
        throws ErrnoException, InterruptedIOException {
        // Validates one image, then, unless loadOnly, copies its raw bytes to the gb_firmwarepath
        // staging file built from the four ids and the record's revision.
        AssetFileDescriptor fd = null;
        FileDescriptor outFd = null;
        int ret = 0;
        String outPath = null;

        try {
            do {
                try {
                    fd = context.getContentResolver().openAssetFileDescriptor(file, "r");
                    if (fd == null || fd.getFileDescriptor() == null) {
                        if (debug) Log.e(TAG, "Can't open file " + file);
                        ret = OsConstants.ENOENT;
                        break;
                    }

                    // Set before parsing so a nonzero revision in the TFTF header can replace the
                    // list position.
                    record.revision = revision;
                    ret = loadFirmwareDescriptor(context, fd, unipro_mid, unipro_pid,
                                                 module_vendor_id, module_prod_id,
                                                 verify, record);
                    if (ret != 0) {
                        if (debug) Log.e(TAG, "Invalid firmware " + file);
                        break;
                    }

                    // Dry run: validation only, nothing written to disk.
                    if (loadOnly /*dry-run*/) {
                        break;
                    }

                    // Uses record.revision as left by the parse, so the header revision wins when
                    // present.
                    outPath = context.getResources().getString(R.string.gb_firmwarepath,
                            unipro_mid, unipro_pid,
                            module_vendor_id, module_prod_id,
                            record.revision);

                    // O_TRUNC replaces an earlier staged file with the same name; the file is
                    // readable and writable by its owner only.
                    outFd = Os.open(outPath, OsConstants.O_WRONLY | OsConstants.O_CREAT
                            | OsConstants.O_TRUNC, OsConstants.S_IRUSR | OsConstants.S_IWUSR);
                    if (outFd == null) {
                        if (debug) Log.e(TAG, "Unable to open " + outPath);
                        ret = OsConstants.EIO;
                        break;
                    }

                    byte[] buffer = new byte[4096];
                    // The asset may be a window into a larger file, so reading restarts at its
                    // start offset.
                    Os.lseek(fd.getFileDescriptor(), fd.getStartOffset(), OsConstants.SEEK_SET);

                    // Each read is capped at the bytes left in the window: a 10000-byte asset is
                    // read as 4096, 4096 and 1808, after which counter is 0 and the zero-length
                    // read ends the loop.
                    long total = fd.getLength();
                    int counter = total < buffer.length ? (int)total : buffer.length;
                    int length;

                    while((length = Os.read(fd.getFileDescriptor(), buffer, 0, counter)) > 0) {
                        total -= length;
                        counter = total < buffer.length ? (int)total : buffer.length;
                        int written = Os.write(outFd, buffer, 0, length);
                        if (written != length) {
                            if (debug) Log.e(TAG, "Unable to write temporary file " + outPath);
                            ret = OsConstants.EIO;
                            break;
                        }
                    }

                    // Only successful non-APBA copies are recorded, so onFlashResult or a failed
                    // load can delete them.
                    if (ret == 0 && !isApba) {
                        synchronized (this) {
                            // Record this file and clean them up after update
                            pendingFiles.add(outPath);
                        }
                    }
                    break;
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "loadFirmware File " + file + " not found " + e);
                    ret = OsConstants.ENOENT;
                    break;
                }
            } while (false);
        } finally {
            // Both descriptors are closed on every path. A failed close returns EIO in place of
            // ret, and because it returns from finally it also replaces any exception thrown in
            // the try.
            int closeRet = 0;
            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception e) {
                    closeRet = OsConstants.EIO;
                }
            }
            if (outFd != null) {
                try {
                    Os.close(outFd);
                } catch (Exception e) {
                    closeRet = OsConstants.EIO;
                }
            }
            if (closeRet != 0) {
                // A failed close takes precedence over the result
                return closeRet;
            }
        }

        return ret;
    }

    static int writeFlagFile(String path, byte mode)
        throws ErrnoException, InterruptedIOException {
        // Writes the mode byte followed by a zero byte, truncating the file first; the returned
        // code is only EIO for a null descriptor.
        FileDescriptor out = Os.open(path, OsConstants.O_WRONLY | OsConstants.O_CREAT
                | OsConstants.O_TRUNC, OsConstants.S_IRUSR | OsConstants.S_IWUSR);
        int ret = 0;

        if (out != null) {
            byte[] modeBytes = new byte[2];
            modeBytes[0] = mode;
            modeBytes[1] = 0;

            Os.write(out, modeBytes, 0, 2);
            Os.close(out);
            if (debug) Log.i(TAG, "write " + mode + " to " + path);
        } else {
            if (debug) Log.e(TAG, "Unable to open " + path);
            ret = OsConstants.EIO;
        }
        return ret;
    }

    boolean areStagedFilesPresent(Context context, int vendorId,
                                          int productId) {
        // True when every staged path still exists, including when the list is empty; false when
        // no list was ever created.
        if (pendingFiles != null) {
            synchronized (this) {
                for (String file : pendingFiles) {
                    File f = new File(file);
                    if (!f.exists()) {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Linear search returning the first record whose three keys match; the UUID is compared with
     * Utils.equals.
     */
    FlashRecord findRecord(int vendorId, int productId, UUID uniqueId) {
        synchronized (this) {
            for (FlashRecord record : records) {
                if (record.vendorId == vendorId &&
                    record.productId == productId &&
                    Utils.equals(record.uniqueId, uniqueId)) {
                    return record;
                }
            }
        }

        return null;
    }

    /**
     * Adds a record with unknown versions unless one exists for the same device, returning whether
     * it added one.
     */
    boolean addRecord(int vendorId, int productId, UUID uuid) {
        if (findRecord(vendorId, productId, uuid) == null) {
            FlashRecord record = new FlashRecord();
            record.vendorId = vendorId;
            record.productId = productId;
            record.uniqueId = uuid;

            synchronized (this) {
                records.add(record);
                return true;
            }
        }

        return false;
    }

    /**
     * Same as addRecord but keeps the caller's record object, so its versions and firmwareVersion
     * are stored too.
     */
    private boolean addRecordObject(FlashRecord record) {
        if (findRecord(record.vendorId, record.productId,
                       record.uniqueId) == null) {
            synchronized (this) {
                records.add(record);
                return true;
            }
        }

        return false;
    }

    /**
     * Removes and returns the first matching record, or null when none matches.
     */
    private FlashRecord removeRecord(int vendorId, int productId, UUID uuid) {
        synchronized (this) {
            Iterator<FlashRecord> iter = records.iterator();
            while (iter.hasNext()) {
                FlashRecord record = iter.next();
                if (record.vendorId == vendorId &&
                    record.productId == productId &&
                    Utils.equals(record.uniqueId, uuid)) {
                    iter.remove();
                    return record;
                }
            }
        }

        return null;
    }

    private void deleteIntermediateFiles(Context context, int vendorId,
                                         int productId) {
        // Deletes every staged path, whichever device it was staged for, and empties the list so
        // the EBUSY check in loadFirmwareFiles passes again.
        if (pendingFiles != null) {
            synchronized (this) {
                for (String filename : pendingFiles) {
                    File file = new File(filename);
                    if (debug) Log.i(TAG, "removing intermediate file " + filename);
                    file.delete();
                }

                pendingFiles.clear();
            }
        }
    }

    private static String formatVersion(int high, int low) {
        // Packs the halves into one 32-bit value shown as eight hex digits: (1, 0x20) gives
        // "0x00010020" and (-1, -1) gives "0xFFFFFFFF".
        int version = (high << 16) & 0xFFFF0000;
        version |= 0xFFFF & low;
        return String.format("0x%08X", version);
    }

    // The caller does not hold the objects lock
    private void notifyObservers(int vendorId, int productId,
                                 UUID uniqueId, int ret) {
        // Listeners run while this object's monitor is held.
        synchronized (this) {
            for (ModEventListener listener : observers) {
                listener.onModEvent(vendorId, productId, uniqueId, ret);
            }
        }
    }

    void onFlashResult(Context context, int status, int vendorId, int productId,
                       UUID uniqueId, int versionHigh, int versionLow) {
        // Staged files are removed first, whatever the status. A result is broadcast only when a
        // record exists for the device with both ids set; otherwise it is only logged.
        deleteIntermediateFiles(context, vendorId, productId);

        // Check the program result and version
        FlashRecord record = findRecord(vendorId, productId, uniqueId);
        if (record != null && -1 != record.vendorId && -1 != record.productId) {
            // A version of -1 in the record skips that half of the check. When the device reports
            // success with a different version, the status becomes EAGAIN, so a flash that left
            // other firmware running is reported as a failure.
            if (status == 0) {
                if ((record.versionHigh != -1 && versionHigh != record.versionHigh) ||
                    (record.versionLow != -1 && versionLow != record.versionLow)) {
                    {
                        if (debug) Log.i(TAG, "version mismatch: expected(" +
                            Integer.toHexString(record.versionHigh) + "," +
                            Integer.toHexString(record.versionLow) + "), now (" +
                            Integer.toHexString(versionHigh) + "," +
                            Integer.toHexString(versionLow) + ")");
                    }

                    status = OsConstants.EAGAIN;
                }
            }

            broadcastFlashDone(context, status, vendorId, productId, uniqueId);
        }
        else {
            if (debug) Log.w(TAG, "Somehow the firmware update result comes in, maybe we didn't wait long enough?");
        }
    }

    @Override
    public void reportEvent(int vendorId, int productId, UUID uuid,
                            String subsystem, int status) {
        // Called by the flasher as the callback handed to startFirmwareUpdate.
        handleUpdateResult(context, vendorId, productId, uuid, status);
    }

    @Override
    public void reportInfo(int vendorId, int productId, UUID uuid,
                           String subsystem, String property, String value) {
        // Property reports are only logged.
        if (debug) Log.i(TAG, "Got OEM property(" + vendorId + "," +
                         productId + "," + uuid + "): "
                         + property + "=" + value);
    }

    @Override
    public void reportDetails(int vendorId, int productId, UUID uuid,
                              String subsystem, String property, String value,
                              int ret) {
        if (debug) Log.i(TAG, "Set OEM property(" + vendorId + "," +
                         productId + "," + uuid + "): "
                         + property + "=" + value + ": " + ret);
    }

    private void handleUpdateResult(Context context, int vendorId, int productId,
                                    UUID uniqueId, int ret) {
        // A successful flasher result with a deferred TFTF load posts that task to the handler and
        // skips the done broadcast, since the update isn't finished. A failure, or success with
        // nothing deferred, is reported at once.
        boolean done = true;
        if (ret == 0) {
            synchronized (this) {
                if (pendingTask != null) {
                    // Still have more tasks
                    handler.post(pendingTask);
                    pendingTask = null;
                    done = false;
                }
            }
        }

        if (done) {
            broadcastFlashDone(context, ret, vendorId, productId,
                               uniqueId);
        }
    }

    private void broadcastFlashStart(Context context, int vendorId, int productId,
                                     UUID uuid, List<Uri> files) {
        // Hold the wake lock until the flash is done
        wakeLock.acquire();
        synchronized (this) {
            for (ModEventListener listener : observers) {
                listener.onModUrisChanged(vendorId, productId, uuid, files);
            }
        }
        // Sent to the current user, and only receivers holding MOD_ACCESS_INFO get it.
        Intent intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_START");
        intent.putExtra("vid", vendorId);
        intent.putExtra("pid", productId);
        intent.putExtra("uid", new ParcelUuid(uuid));
        context.sendBroadcastAsUser(intent, UserHandles.current(),
                                    "com.motorola.mod.permission.MOD_ACCESS_INFO");
    }

    private void broadcastFlashDone(Context context, int ret, int vendorId, int productId,
                                    UUID uuid) {
        // The record is read before it is removed at the end so its versions and firmwareVersion
        // can go into the posted status.
        FlashRecord record = findRecord(vendorId, productId, uuid);
        synchronized (this) {
            // Clearing the slot keeps a deferred TFTF load from running after a result has been
            // reported.
            pendingTask = null;
        }
        // Done with the flash
        wakeLock.release();
        notifyObservers(vendorId, productId, uuid, ret);
        if (debug) Log.i(TAG, "flash done, vid=" + vendorId + ", pid=" + productId
                         + ", ret=" + ret);
        // Broadcast the result

        Intent intent = new Intent("com.motorola.mod.action.MOD_FIRMWARE_UPDATE_DONE");
        intent.putExtra("vid", vendorId);
        intent.putExtra("pid", productId);
        intent.putExtra("uid", new ParcelUuid(uuid));
        intent.putExtra("code", ret);
        context.sendBroadcastAsUser(intent, UserHandles.current(),
                                    "com.motorola.mod.permission.MOD_ACCESS_INFO");
        // With a record holding versions (1, 2) the status carries "0x00010002"; without one it
        // carries an empty firmware version and "0xFFFFFFFF".
        store.postFirmwareStatus(vendorId, productId, uuid, ret,
                ret == 0 ? "Success" : "Failed to flash firmware",
                record != null ? record.firmwareVersion : "",
                formatVersion(record != null ? record.versionHigh : -1,
                              record != null ? record.versionLow : -1));

        // Removing the record ends the update, so isFlashPending stops reporting it.
        removeRecord(vendorId, productId, uuid);
    }

    /**
     * ArrayList semantics: the same listener can be added twice, and removal drops only its first
     * occurrence.
     */
    void registerObserver(ModEventListener listener, boolean bRegister) {
        synchronized (this) {
            if (bRegister) {
                observers.add(listener);
            }
            else {
                observers.remove(listener);
            }
        }
    }

    int flashFirmwareFiles(Context context, IBinder caller, List<Uri> files,
                           int vendorId, int productId, UUID uuid, String packageName,
                           ModDevice device)
        throws FileNotFoundException, ErrnoException {
        // First pass opens each URI only to read its length, truncated to int; any file that
        // yields no descriptor fails the call with EINVAL before the flasher starts.
        // FileNotFoundException from the resolver propagates to the caller.
        ArrayList<Integer> fileSize = new ArrayList<Integer>();

        for (Uri file : files) {

            AssetFileDescriptor fd = null;
            try {
                fd = context.getContentResolver().openAssetFileDescriptor(file, "r");
                if (fd == null || fd.getFileDescriptor() == null) {
                    if (debug) Log.e(TAG, "Can't open file " + file);
                    return OsConstants.EINVAL;
                }
                fileSize.add((int)fd.getLength());
            } finally {
                if (fd != null) {
                    try {
                        fd.close();
                        fd = null;
                    } catch (IOException e) { }
                }
            }
        }

        ArrayList<ParcelFileDescriptor> fdList = new ArrayList<ParcelFileDescriptor>();

        // Second pass opens each URI again and keeps the ParcelFileDescriptors for the flasher.
        for (Uri file : files) {
            try {
                ParcelFileDescriptor pfd = context.getContentResolver().
                    openAssetFileDescriptor(file, "r").getParcelFileDescriptor();
                fdList.add(pfd);
            } catch (Exception e) {
                // Skip files that can't be opened
            }
        }

        // Include the URIs of TFTF images still waiting to be loaded
        ArrayList<Uri> currentUris = new ArrayList<Uri>(files);
        // pendingTask only ever holds TftfLoadTask objects, so the cast holds; the task's URIs are
        // added so listeners learn every file in the update.
        TftfLoadTask task = (TftfLoadTask)pendingTask;
        if (task != null) {
            currentUris.addAll(task.uris);
        }

        // Broadcast before the flasher starts, so the failure path's broadcastFlashDone releases
        // the wake lock taken here.
        broadcastFlashStart(context, vendorId, productId, uuid, currentUris);

        // Start the firmware update
        int ret = flasher.startFirmwareUpdate(vendorId, productId,
                                              uuid, caller, fdList, fileSize,
                                              device, packageName, context, this);

        // On failure the result is reported and the descriptors closed here; on success this
        // method leaves them open for the flasher.
        if (ret != 0) {
            broadcastFlashDone(context, ret, vendorId, productId, uuid);
            for (ParcelFileDescriptor pfd : fdList) {
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (Exception e) { }
                }
            }
        }

        return ret;
    }

    /**
     * Little-endian: bytes 01 02 03 04 give 0x04030201. The caller must make sure from + 3 is
     * inside the buffer.
     */
    private static int readIntLE(byte[] buffer, int from) {
        return (buffer[from] & 0xFF) | ((buffer[from + 1] & 0xFF) << 8 & 0xFF00)
               | ((buffer[from + 2] & 0xFF) << 16 & 0xFF0000)
               | (int)((buffer[from + 3] & 0xFF) << 24 & 0xFF000000);
    }

    /**
     * Little-endian and signed: bytes FF 80 give 0x80FF, which as a short is -32513.
     */
    private static short readShortLE(byte[] buffer, int from) {
        return (short)((buffer[from] & 0xFF)  | ((buffer[from + 1] & 0xFF) << 8 & 0xFF00));
    }

    // Read the whole image into memory and parse its TFTF header
    private int loadFirmwareDescriptor(Context context, AssetFileDescriptor fd,
                                       int unipro_mid, int unipro_pid,
                                       int module_vendor_id, int module_prod_id,
                                       boolean verify, FlashRecord record)
                                       throws ErrnoException, InterruptedIOException {
        // AssetFileDescriptor reports an unknown length as -1, so negative and over-int lengths
        // are both refused with EINVAL.
        long fileLength = fd.getLength();
        if (fileLength < 0 || fileLength > Integer.MAX_VALUE) {
            if (debug) Log.e(TAG, "Invalid image length " + fileLength);
            return OsConstants.EINVAL;
        }
        int imageSize = (int)fileLength;
        Os.lseek(fd.getFileDescriptor(), fd.getStartOffset(), OsConstants.SEEK_SET);
        // The whole image is read into memory; i ends as the bytes actually read and is passed on
        // as p_image_size, with any unread tail left zero.
        byte[] image_data = new byte[imageSize];
        int i = 0;
        while (i < image_data.length) {
            int length = Os.read(fd.getFileDescriptor(), image_data, i, image_data.length - i);
            if (length <= 0) break;
            i += length;
        }
        // Rewinds so the staging copy in loadFirmwareImage starts from the first byte.
        Os.lseek(fd.getFileDescriptor(), fd.getStartOffset(), OsConstants.SEEK_SET);

        return parseTftfImage(context, image_data,
                              unipro_mid, unipro_pid,
                              module_vendor_id, module_prod_id,
                              i, verify, record);
    }


    /**
     * Checks the fixed header (magic, declared length, four ids with vendor product id 0 as a
     * wildcard), takes any revision, then walks the section table from offset 112 to find
     * signature blocks. It finally makes sure the declared length was read in full and that the
     * version matches earlier images in the same record, storing it there.
     */
    private int parseTftfImage(Context context, byte [] image, int unipro_mid, int unipro_pid,
                              int module_vendor_id, int module_prod_id, int p_image_size,
                              boolean verify, FlashRecord record) {
        int ret = 0;
        int signatureBlockStart = 0, signedDataEnd = 0, dataStart = 0, currentPosition = 0;
        boolean signatureFound = false;

        do{
            // The fixed header fields go up to offset 112, so shorter buffers are refused before
            // any fixed-offset read.
            if (image.length < TFTF_TOTAL_HEADER_SIZE) {
                if (debug) Log.i(TAG, "invalid tftf file");
                ret = OsConstants.EINVAL;
                break;
            }
            int tftf_header_magic = readIntLE(image, currentPosition);
            if (tftf_header_magic != TFTF_FILE_MAGIC) {
                if (debug) Log.i(TAG, "invalid tftf file");
                ret = OsConstants.EINVAL;
                break;
            }
            currentPosition += 4;

            int tftf_header_file_length = readIntLE(image, currentPosition);
            // The buffer is as long as the asset, so this compares the declared length with the
            // asset's size.
            if (image.length < tftf_header_file_length) {
                if (debug) Log.i(TAG, "tftf file too short" +
                        " (expected " + tftf_header_file_length + " bytes," +
                        " actual " + image.length + " bytes");
                ret = OsConstants.ENODATA;
                break;
            }

            currentPosition = TFTF_MANUF_ID;
            int tftf_header_manuf_id = readIntLE(image, currentPosition);
            if (tftf_header_manuf_id != unipro_mid) {
                if (debug) Log.i(TAG, "invalid unipro mfg id." +
                        " expected " + unipro_mid);
                ret = OsConstants.EINVAL;
                break;
            }
            currentPosition += 4;

            int tftf_header_prod_id = readIntLE(image, currentPosition);
            if (tftf_header_prod_id != unipro_pid) {
                if (debug) Log.i(TAG, "invalid unipro pid." +
                        " expected " + unipro_pid);
                ret = OsConstants.EINVAL;
                break;
            }
            currentPosition += 4;

            int tftf_header_vendor_id = readIntLE(image, currentPosition);
            if (tftf_header_vendor_id != module_vendor_id) {
                if (debug) Log.i(TAG, "invalid vid "+ readIntLE(image, TFTF_VENDOR_ID)
                        + " expected " + module_vendor_id);
                ret = OsConstants.EINVAL;
                break;
            }
            currentPosition += 4;

            int tftf_header_vedor_prod_id = readIntLE(image, currentPosition);
            // Zero in the header matches any module product id.
            if (tftf_header_vedor_prod_id != module_prod_id
                    && tftf_header_vedor_prod_id != 0) {
                if (debug) Log.i(TAG, "invalid pid " + readIntLE(image, TFTF_VENDOR_PROD_ID)
                        + " expected " + module_prod_id);
                ret = OsConstants.EINVAL;
                break;
            }

            // A nonzero header revision overrides the list position and so picks the staging file
            // name.
            int tftf_header_revision = readIntLE(image, TFTF_REVISION);
            if (tftf_header_revision != 0) {
                record.revision = tftf_header_revision;
            }

            // skip over tftf padding
            currentPosition = TFTF_TOTAL_HEADER_SIZE;
            // The walk bound starts at the declared length and grows by each signature or known
            // section's size; the walk also stops at the end marker.
            int total_image_length = tftf_header_file_length;
            boolean fileEndReached = false;
            while(currentPosition < total_image_length && !fileEndReached) {
                // Each entry needs its type byte and the 4-byte size at offset 8 inside the
                // buffer.
                if (currentPosition + TFTF_IMAGE_DATA_SIZE + 4 > image.length) {
                    if (debug) Log.i(TAG, "tftf section header out of range");
                    ret = OsConstants.EINVAL;
                    break;
                }
                int imageSize = readIntLE(image, currentPosition + TFTF_IMAGE_DATA_SIZE);
                // dataStart is the offset of this section's data after the header
                int nextDataStart = dataStart + imageSize;
                switch (image[currentPosition]) {
                    case (byte)TFTF_SIGNATURE:
                        total_image_length += imageSize;
                        // The first signature section fixes the signed range: header bytes before
                        // its table entry plus all section data before it. With data sections of
                        // 1000 and 500 bytes ahead of it, the entry sits at 152, the signed data
                        // ends at 2012, and its own data starts at 2012.
                        if (signatureBlockStart == 0) {
                            signedDataEnd = dataStart + TFTF_HEADER_SIZE;
                            signatureBlockStart = currentPosition;
                        }
                        if (verify) {
                            if (verifySignature(context, image, signatureBlockStart, signedDataEnd,
                                    currentPosition, dataStart + TFTF_HEADER_SIZE, imageSize)) {
                                if (debug) Log.d(TAG, "Signature verified ");
                                signatureFound = true;
                                // This break leaves only the switch, so the table walk goes on to
                                // later entries.
                                break;
                            }
                            if (debug) Log.d(TAG, "Signature Block failed verification ");
                        }
                        // Without verify, signature sections only add their size to the walk
                        // bound.
                        break;
                    // Other known section types
                    case (byte)0x81:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Known non-signature sections only add their size to the walk bound.
                        total_image_length += imageSize;
                        break;
                    case (byte)TFTF_FILE_END:
                        // The end marker stops the walk after this entry.
                        fileEndReached = true;
                        break;
                    default:
                        // Unknown types are logged and skipped, and their size isn't added to the
                        // bound.
                        if (debug) Log.e(TAG, "Unexpected header type " + image[currentPosition]);
                        break;
                }
                currentPosition += TFTF_HEADER_SKIP;
                dataStart = nextDataStart;
            }
            if (ret != 0) {
                break;
            }

            // Compares the declared length with the bytes actually read, which can be fewer than
            // the buffer size.
            if (p_image_size < tftf_header_file_length) {
                if (debug) Log.i(TAG, "tftf file too short" +
                        " (expected " + tftf_header_file_length + " bytes," +
                        " actual " + p_image_size + " bytes");
                ret = OsConstants.ENODATA;
                break;
            }

            short imageVersionHigh = readShortLE(image, TFTF_IMAGE_VERSION_HIGH);
            short imageVersionLow = readShortLE(image, TFTF_IMAGE_VERSION_LOW);
            // The first image sets the record's versions; any later image with different halves
            // fails with EINVAL. The halves are stored as sign-extended shorts.
            synchronized(this) {
                // Update its image version
                if ((record.versionHigh != -1 && record.versionHigh != imageVersionHigh)
                        || (record.versionLow != -1 && record.versionLow != imageVersionLow)) {
                    if (debug) Log.e(TAG, "Inconsistent version between firmware images: "
                            + "one is (" + Integer.toHexString(record.versionHigh) + ","
                            + Integer.toHexString(record.versionLow) + "), "
                            + "now is (" + Integer.toHexString(imageVersionHigh)
                            + "," + Integer.toHexString(imageVersionLow) + ")");
                    return OsConstants.EINVAL;
                }
                record.versionHigh = imageVersionHigh;
                record.versionLow = imageVersionLow;
            }
            // With verify, at least one signature section must have passed, or the image is
            // refused.
            if (verify && !signatureFound) {
                Log.e(TAG, "Firmware Signature Block Not Found");
                ret = OsConstants.EINVAL;
            }
        }while(false);
        return ret;
    }

    private boolean isTftfFile(Context context, Uri file)
        throws IllegalArgumentException,
                ErrnoException,
                FileNotFoundException,
                InterruptedIOException {
        // Reads the first four bytes and compares them with the TFTF magic; a shorter file leaves
        // zeros and counts as not TFTF. A missing descriptor throws IllegalArgumentException,
        // which loadFirmwareFiles turns into EINVAL.
        AssetFileDescriptor fd = null;
        byte[] header = new byte[4];
        boolean isTftf = false;

        try {
            fd = context.getContentResolver().openAssetFileDescriptor(file, "r");
            if (fd == null || fd.getFileDescriptor() == null) {
                if (debug) Log.e(TAG, "Can't open file " + file);
                throw new IllegalArgumentException();
            }

            int diff = header.length;
            while (diff > 0) {
                int length = Os.read(fd.getFileDescriptor(), header, header.length - diff, diff);
                if (length <= 0) break;
                diff -= length;
            }
            int magic = readIntLE(header, 0);
            if (magic == TFTF_FILE_MAGIC) {
                isTftf = true;
            }
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                    fd = null;
                } catch (IOException e) { }
            }
        }
        return isTftf;
    }

    // The header position is not used by the check
    boolean verifySignature(Context context, byte[] image_data, int signedHeaderLength,
                                    int signedDataEnd,
                                    int headerPosition,
                                    int signatureStart,
                                    int signatureDataSize) {
        // Signs header bytes [0, signedHeaderLength) followed by data bytes [512, signedDataEnd),
        // and checks them against the bytes from signatureStart + 104 onward. In the earlier
        // example, a 360-byte signature section at 2012 gives 256 signature bytes from 2116. The
        // certificate comes from the key name in the block, and any failure returns false.
        boolean signatureVerified = false;
        // Keeps every update and verify range inside the buffer; the long cast keeps
        // signatureStart + signatureDataSize from wrapping.
        if (signedHeaderLength < 0 || signedHeaderLength > image_data.length
                || signedDataEnd < TFTF_HEADER_SIZE || signedDataEnd > image_data.length
                || signatureStart < 0 || signatureDataSize < TFTF_SIGNATURE_HASH_START
                || (long) signatureStart + signatureDataSize > image_data.length) {
            Log.e(TAG, "Signature block out of range");
            return false;
        }
        InputStream in = openCertificateStream(context.getResources().getAssets(), context,
                                               image_data, signatureStart);
        if (in != null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The certificate's public key is what initVerify uses to check the SHA256withRSA
                // signature.
                X509Certificate c = (X509Certificate) cf.generateCertificate(in);

                Signature signature = Signature.getInstance("SHA256withRSA");
                if (signature == null) {
                    Log.e(TAG, "Can't load SHA256withRSA");
                    return false;
                }
                signature.initVerify(c);
                signature.update(image_data, 0, signedHeaderLength);
                signature.update(image_data, TFTF_HEADER_SIZE, signedDataEnd - TFTF_HEADER_SIZE);

                signatureVerified = signature.verify(image_data,
                        signatureStart + TFTF_SIGNATURE_HASH_START,
                        signatureDataSize - TFTF_SIGNATURE_HASH_START);
                if (signatureVerified) {
                    if (debug) Log.d(TAG, "Verified tftf signature");
                }
            } catch (SignatureException se) {
                Log.e(TAG, "Signature Exception", se);
            } catch (CertificateException ce) {
                Log.e(TAG, "Certificate Exception", ce);
            } catch (InvalidKeyException ke) {
                Log.e(TAG, "InvalidKey Exception", ke);
            } catch (NoSuchAlgorithmException nae) {
                Log.e(TAG, "NoSuchAlgo Exception", nae);
            } finally {
                // The asset stream is closed whatever the outcome.
                try {
                    if (in != null) {
                        in.close();
                        in = null;
                    }
                } catch(IOException ioe) {
                }
            }
        } else {
            Log.e(TAG, "Cannot find any certificates, bailing out");
        }
        return signatureVerified;
    }

    private InputStream openCertificateStream(AssetManager manager,
                            Context context, byte[] fileData, int signatureStart ){
        InputStream in = null;
        // Key name first, then the matching asset file; null at either step returns null and
        // verifySignature fails.
        String keyName = readKeyName(fileData, signatureStart);
        if (keyName == null) {
            Log.e(TAG, "Certificate File name in image is null");
            return null;
        }
        String certFile = findCertificateFile(manager, context, keyName);
        if (certFile != null) {
            in = openAsset(manager, certFile);
        } else {
            Log.e(TAG, " Couldn't find key file " + keyName);
        }

        return in;
    }

    private String readKeyName(byte[] fileData, int signatureStart){
        // The size check in verifySignature keeps this 96-byte read at signatureStart + 8 inside
        // the buffer. The bytes are decoded with the default charset and the text before the first
        // '@' is used; split can return an empty array, for example when the field is all '@',
        // which gives null.
        int startPosition = signatureStart + TFTF_SIGNATURE_KEY_NAME;
        String keyName = new String(fileData, startPosition, TFTF_KEY_NAME_LENGTH);
        if (keyName != null) {
            String[] parts = keyName.split("@");
            if (parts != null && parts.length > 0) {
                if (debug) Log.d(TAG, "KeyName: " + parts[0]);
                return parts[0];
            }
        }
        return null;
    }

    String findCertificateFile(AssetManager manager, Context context, String fileName) {
        // Lists the flash_certs_dir asset directory and returns the first entry whose name
        // contains the key name as a substring. An empty directory, no match or an IOException
        // gives null.
        if (fileName != null){
            String directoryPath = context.getResources().getString(R.string.flash_certs_dir);
            String[] files = null;
            try {
                files = manager.list(directoryPath);
                if (files != null && files.length > 0) {
                    for (String file : files) {
                        if (file.contains(fileName)) {
                            return directoryPath +  "/" + file;
                        }
                    }
                } else {
                    Log.e("ModManagerService", " Certs Dir empty");
                    return null;
                }
                Log.e("ModManagerService", "Couldn't find certs file " + fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    InputStream openAsset(AssetManager manager, String fileName){
        // Returns null when the asset can't be opened; the caller closes the stream it gets.
        InputStream certIs = null;
        try {
            certIs = manager.open(fileName);
        } catch (IOException e) {
            Log.e("ModManagerService", "Cannot open certificate " + fileName);
        }
        return certIs;
    }

    /**
     * The TFTF load deferred by loadFirmwareFiles, holding its arguments until handleUpdateResult
     * posts it after the flasher succeeds.
     */
    private class TftfLoadTask implements Runnable {
        private Context context;
        private ModDevice device;
        private List<Uri> uris;
        private Bundle bundle;
        private boolean verify;

        TftfLoadTask(Context context, ModDevice device,
                     List<Uri> uris, Bundle bundle,
                     boolean verify) {
            this.context = context;
            this.uris = uris;
            this.bundle = bundle;
            this.verify = verify;
            this.device = device;
        }

        /**
         * Runs the real load on the handler without a start broadcast, since flashFirmwareFiles
         * already sent one listing these URIs. An exception leaves ret at EFAULT.
         */
        @Override
        public void run() {
            int ret = OsConstants.EFAULT;
            try {
                ret = loadDeviceFirmware(context, device, uris, bundle,
                                         verify, false, false);
            } catch(Exception e) {
                if (ModManagerService.adbInsecure) {
                    Log.e(TAG, "Exception in loading TFTF firmware", e);
                }
            }

            // Failure goes through onFlashResult, which deletes the staged files and broadcasts
            // the result when a record exists for the device; versions 0 and 0 stand for none.
            if (ret != 0) {
                onFlashResult(context, ret, device.getVendorId(),
                              device.getProductId(), device.getUniqueId(),
                              0, 0);
            }
        }
    }
}
