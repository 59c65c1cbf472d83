/*
 * Flashes firmware to an attached camera accessory and pulls its log file, both over MTP.
 * flashImage or getLogs builds a FirmwareRequest, powers the camera on through
 * CameraFirmwareHelper, stores the request in the shared `current` field and posts MSG_FIND_MTP to
 * a private worker thread, then blocks on this object's monitor until `result` is published or
 * transactionTimeout lapses. On the worker, the code finds or waits for a supported USB/MTP device
 * and either uploads the image or imports the log file. finish() then clears the shared state,
 * powers the camera off, optionally checks the new version, and hands the code back through
 * publishResult. `current`, `result`, `registrationCount` and `subsystemService` are read and
 * written under `synchronized (this)`, and while `current` is set, new requests get EBUSY.
 */
package com.motorola.modservice;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.mtp.MtpConstants;
import android.mtp.MtpDevice;
import android.mtp.MtpObjectInfo;
import android.mtp.MtpStorageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModInterfaceDelegation;
import com.motorola.mod.ModListener;
import com.motorola.mod.ModManager;
import com.motorola.mod.ModOEMSubsystemService;
import com.motorola.mod.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class RCFirmwareLoader implements UsbDeviceManager.UsbDeviceListener, ModFirmwareController {
    static {
        // Loads the native library behind newMtpObjectInfo, the set*Field helpers and
        // getFirmwareVersion declared at the end of the class.
        System.loadLibrary("rcfw");
    }

    /**
     * Follows ModManagerService.adbInsecure. When it is false, every log call is skipped, and so
     * is the pollVersion call that fills FirmwareRequest.initialVersion.
     */
    private static final boolean LOG_ENABLED = ModManagerService.adbInsecure;

    private static final String TAG = "RCFirmwareLoader";

    /**
     * Message codes for WorkerHandler. Each one runs on the worker thread, so findMtpDevice,
     * handleTimeout, performTransfer and handleCancel never overlap each other.
     */
    private static final int MSG_FIND_MTP = 0;
    private static final int MSG_TIMEOUT_MTP = 1;
    private static final int MSG_OPEN_MTP = 2;
    private static final int MSG_CANCEL = 3;

    /**
     * Size split of 1048576 bytes. In chooseFirmwareName and chooseVendorCmd, an image smaller
     * than this is a bootloader (bootloaderName, vendor command 7). In finish, only an image
     * strictly larger is version-checked, so an image of exactly 1048576 bytes is sent as firmware
     * but skips the check.
     */
    private static final int DLOAD_IMAGE_NONE_THRESHOLD = 1024 * 1024;

    /**
     * Set by runTransaction for the running request, used by performTransfer to set a timeout
     * before the transfer, and cleared in finish.
     */
    private ModOEMSubsystemService subsystemService;

    /* A pending firmware update or log fetch request */
    private class FirmwareRequest {
        /**
         * Owned by the request and closed in finish. performTransfer works on a dup of it instead.
         */
        ParcelFileDescriptor imageFd;
        long imageSize;
        int vendorId;
        int productId;
        UUID uniqueId;
        CameraFirmwareHelper helper;
        UsbDevice usbDevice;
        MtpDevice mtpDevice;
        /**
         * 0 uploads the image and 1 fetches logs. performTransfer turns any other value into
         * EINVAL.
         */
        int operation;
        /**
         * Only outputPaths[0] is used, as the destination of the imported log file. It is null for
         * firmware uploads.
         */
        String[] outputPaths;
        /**
         * Filled only when logging is enabled.
         */
        String initialVersion;
    }

    /**
     * Reacts only to accessory detach. Every other callback is empty.
     */
    private class ModStatusListener implements ModListener {
        @Override
        public void onDeviceHotplug(ModDevice device, boolean connected) {
            if (!connected) {
                // Runs on the listener's callback thread. If the detached accessory matches the
                // running request, finish runs here rather than on the worker.
                cancelIfMismatch(device.getVendorId(), device.getProductId(), device.getUniqueId());
            }
        }

        @Override
        public void onInterfaceUpDown(ModDevice device, ModDevice.Interface iface, boolean enable) {
        }

        @Override
        public void onConnectionStatusChanged(ModDevice device, ModConnection connection) {
        }

        @Override
        public void onLinuxDeviceChanged(ModDevice device, ModInterfaceDelegation delegatedModule, boolean attached) {
        }

        @Override
        public void onEnumerationDone(ModDevice device) {
        }

        @Override
        public void onEnumerationDone(ModDevice device, ModDevice.Interface iface, boolean success) {

        }

        @Override
        public void onCapabilityChanged(ModDevice modDevice) {
        }
    }

    private Context context;
    private ModManager modManager;
    private UsbDeviceManager usbMonitor;
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Reflective handles. The sendObjectInfo and sendObject handles are resolved only on M and
     * older and are used only by sendObjectLegacy. The sendVendorCmd handle is resolved on every
     * release and is used by uploadFirmware.
     */
    private Method sendObjectInfoMethod;
    private Method sendObjectMethod;
    private Method sendVendorCmdMethod;

    private String switchName;
    private String fwName;
    private String bootloaderName;
    private String logFileName;
    /**
     * Flat list of vendor/product pairs. Even indexes hold vendor IDs and the following odd index
     * holds the matching product ID.
     */
    private int[] vidPidTable;
    /**
     * Time in milliseconds to wait for the MTP device after power-on or a matching attach, before
     * handleTimeout fails the request.
     */
    private int switchTimeout;
    /**
     * Upper bound in milliseconds on how long runTransaction waits for publishResult.
     */
    private int transactionTimeout;

    /**
     * Non-null exactly while a transaction is running. USB and accessory callbacks match incoming
     * devices against it, and finish returns early when it is already null.
     */
    private FirmwareRequest current;
    /**
     * Counts successful registerModListener calls. When finish brings it back to zero, the
     * listener is registered again with a null filter.
     */
    private int registrationCount;
    /**
     * Handshake value between the waiting caller and publishResult. -1 means the caller has not
     * yet entered its wait block.
     */
    private int result;

    private ModStatusListener modListener;

    /**
     * Throws NoSuchMethodException if any reflective MtpDevice lookup fails, so construction fails
     * as a whole.
     */
    public RCFirmwareLoader(Context context) throws NoSuchMethodException {
        this.context = context;

        usbMonitor = new UsbDeviceManager(context);

        Resources res = context.getResources();

        // Names and timeouts come from app resources. Both timeouts are used as milliseconds, by
        // sendEmptyMessageDelayed and by wait.
        switchName = res.getString(R.string.rc_fwswitch);
        fwName = res.getString(R.string.rc_fwname);
        bootloaderName = res.getString(R.string.rc_fwbl);
        logFileName = res.getString(R.string.rc_logs);
        vidPidTable = res.getIntArray(R.array.rc_usb_vid_pid);
        switchTimeout = res.getInteger(R.integer.rc_fwswitch_timeout);
        transactionTimeout = res.getInteger(R.integer.rc_transaction_timeout);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // For L and M
            sendObjectInfoMethod = MtpDevice.class.getMethod(
                    "sendObjectInfo", MtpObjectInfo.class
            );
            sendObjectMethod = MtpDevice.class.getMethod("sendObject", MtpObjectInfo.class, int.class);
        }

        sendVendorCmdMethod = MtpDevice.class.getMethod(
                "sendVendorCmd", int.class, int.class
        );

        // Create the worker thread
        workerThread = new HandlerThread("rcfwloader");
        // The thread must be started before getLooper is called below. Otherwise WorkerHandler
        // would have no looper to bind to.
        workerThread.start();

        // Create the worker Handler
        workerHandler = new WorkerHandler(workerThread.getLooper());

        modListener = new ModStatusListener();

        registrationCount = 0;
    }

    /**
     * quitSafely lets messages already due run, then stops the looper and drops delayed ones such
     * as a pending MSG_TIMEOUT_MTP.
     */
    private void shutdown() {
        usbMonitor.close();
        workerThread.quitSafely();
    }

    /////////////////////////////////////////////////////////////////////////
    /////////////////////////// Public Interface ////////////////////////////
    /////////////////////////////////////////////////////////////////////////

    @Override
    public int processImages(List<ParcelFileDescriptor> fds, List<Integer> sizes,
            List<ParcelFileDescriptor> dlFds, List<Integer> dlSizes) {
        // Two images are reordered so the larger one is downloaded first. For sizes [300000,
        // 2000000], the output is fds[1], fds[0] with sizes [2000000, 300000]. Equal sizes keep
        // their order.
        if (fds.size() == 2) {
            int size0 = sizes.get(0);
            int size1 = sizes.get(1);
            if (size0 < size1) {
                dlFds.add(fds.get(1));
                dlFds.add(fds.get(0));
                dlSizes.add(size1);
                dlSizes.add(size0);
            } else {
                dlFds.addAll(fds);
                dlSizes.addAll(sizes);
            }
        } else if (fds.size() > 1) {
            if (LOG_ENABLED) Log.e(TAG, "Too many firmware images, aborting");
            // Reached only with three or more images, because exactly two are handled above. Zero
            // or one image falls through to the pass-through branch.
            return OsConstants.EINVAL;
        } else {
            dlFds.addAll(fds);
            dlSizes.addAll(sizes);
        }
        return 0;
    }

    @Override
    public int flashImage(ParcelFileDescriptor fd, long size, ModManager modManager,
            int vid, int pid, UUID uuid, ModOEMSubsystemService subsystemService) {
        // Blocks the calling thread for the whole transaction. It returns EINVAL for a null fd,
        // EFAULT if the helper cannot open, and otherwise runTransaction's result.
        int result;
        if (fd == null) {
            result = OsConstants.EINVAL;
        } else {
            FirmwareRequest request = new FirmwareRequest();
            request.imageFd = fd;
            request.imageSize = size;
            request.vendorId = vid;
            request.productId = pid;
            request.uniqueId = uuid;
            request.operation = 0;
            request.outputPaths = null;
            request.helper = CameraFirmwareHelper.open(context, modManager, workerHandler,
                    vid, pid, uuid);
            if (request.helper == null) {
                result = OsConstants.EFAULT;
            } else {
                result = runTransaction(request, modManager, subsystemService);
            }
        }
        return result;
    }

    @Override
    public void onMtpDeviceAdded(MtpDevice mtpDevice, UsbDevice usbDevice) {
        // Unsupported devices are closed right away. A supported one is handed to the worker, and
        // performTransfer stores it on `current` so finish can close it.
        if (!isSupportedDevice(usbDevice)) {
            if (LOG_ENABLED) Log.i(TAG, "Some other USB device was added, ignoring");
            mtpDevice.close();
            return;
        }

        if (LOG_ENABLED) Log.i(TAG, "Usb device found, starting transactions");
        // Removing the pending switch timeout first keeps handleTimeout from failing the request
        // with ETIMEDOUT while MSG_OPEN_MTP is still queued.
        workerHandler.removeMessages(MSG_TIMEOUT_MTP);
        synchronized (this) {
            // Update USB device information
            if (current != null) {
                // Records the device so that onMtpDeviceRemoved can match it by ID and name later.
                current.usbDevice = usbDevice;
            }
        }
        workerHandler.obtainMessage(MSG_OPEN_MTP, mtpDevice).sendToTarget();
    }

    @Override
    public void onMtpDeviceRemoved(MtpDevice mtpDevice, UsbDevice usbDevice) {
        boolean found = false;
        synchronized (this) {
            // The removal counts only when both device ID and device name equal those of the
            // tracked USB device, and that device is in vidPidTable. Any other removal is ignored.
            if (current == null
                    || current.usbDevice == null
                    || current.usbDevice.getDeviceId() != mtpDevice.getDeviceId()
                    || !TextUtils.equals(current.usbDevice.getDeviceName(),
                            mtpDevice.getDeviceName())) {
                // do nothing if it's not the one we are
                // waiting for
            } else if (isSupportedDevice(usbDevice)) {
                found = true;
            }
        }
        if (found) {
            if (LOG_ENABLED) Log.w(TAG, "Usb device "
                    + usbDevice.getVendorId() + ":" + usbDevice.getProductId() +
                    " removed, cancelling transactions");
            // The MtpDevice passed to this callback is closed on both branches.
            mtpDevice.close();
            // Drops a queued open of this device so no transfer starts after removal. MSG_CANCEL
            // then ends the request with ECANCELED.
            workerHandler.removeMessages(MSG_OPEN_MTP);
            workerHandler.obtainMessage(MSG_CANCEL).sendToTarget();
        } else {
            if (LOG_ENABLED) Log.i(TAG, "Some other USB device was removed, ignoring");
            mtpDevice.close();
        }
    }

    @Override
    public void onUsbDeviceAttached(UsbDevice usbDevice) {
        if (!isSupportedDevice(usbDevice)) {
            // continue wait
            return;
        }

        // A supported device has attached but MTP is not up yet. Restart the switch timeout and
        // keep waiting for onMtpDeviceAdded.
        workerHandler.removeMessages(MSG_TIMEOUT_MTP);
        // Re-arms the timeout from now, so a slow MTP start after attach gets a full
        // switchTimeout.
        workerHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_MTP, switchTimeout);
    }

    @Override
    public void release() {
        shutdown();
    }

    @Override
    public String getVersion(ModManager modManager, int vid, int pid, UUID uuid) {
        String version;
        // Uses its own short-lived helper and does not touch `current`, so it can run next to a
        // transaction. It returns null if the helper cannot open.
        CameraFirmwareHelper helper = CameraFirmwareHelper.open(context, modManager, workerHandler,
                vid, pid, uuid);
        if (helper == null) {
            version = null;
        } else {
            version = pollVersion(helper);
            helper.close();
        }
        return version;
    }

    @Override
    public String getStatus(ModManager modManager, int vid, int pid, UUID uuid) {
        String status;
        CameraFirmwareHelper helper = CameraFirmwareHelper.open(context, modManager, workerHandler,
                vid, pid, uuid);
        // Falls back to "unknown" when no helper can be opened, the same text describeStatus gives
        // for unmapped states.
        if (helper == null) {
            status = "unknown";
        } else {
            status = describeStatus(helper);
            helper.close();
        }
        return status;
    }

    @Override
    public String getLogs(ModManager modManager, int vid, int pid, UUID uuid,
            ModOEMSubsystemService service) {
        String result;
        Context context = this.context;
        // The log lands in the app's external files directory, under the same name the device uses
        // for it.
        File logFile = new File(context.getExternalFilesDir(null), this.logFileName);
        FirmwareRequest request = new FirmwareRequest();
        request.imageFd = null;
        request.imageSize = 0;
        request.vendorId = vid;
        request.productId = pid;
        request.uniqueId = uuid;
        request.operation = 1;
        request.outputPaths = new String[] { logFile.getAbsolutePath() };
        request.helper = CameraFirmwareHelper.open(context, modManager, workerHandler,
                vid, pid, uuid);
        if (request.helper == null) {
            // Errors come back as the errno number in decimal text. Success returns the absolute
            // path instead, so a caller tells them apart by whether the text is numeric.
            result = Integer.toString(OsConstants.EFAULT);
        } else {
            int err = runTransaction(request, modManager, service);
            if (err == 0) {
                result = logFile.getAbsolutePath();
            } else {
                result = Integer.toString(err);
            }
        }
        return result;
    }

    @Override
    public int setStatus(ModManager modManager, int vid, int pid, UUID uuid, String status) {
        int result;
        // Only "idle" is accepted, and it powers the camera off. A successful call also waits the
        // 5 s sleep inside setCameraPower.
        if (!"idle".equals(status)) {
            if (LOG_ENABLED) Log.w(TAG, "Unsupported status " + status);
            result = OsConstants.ENOTSUP;
        } else {
            CameraFirmwareHelper helper = CameraFirmwareHelper.open(context, modManager,
                    workerHandler, vid, pid, uuid);
            if (helper == null) {
                result = OsConstants.EFAULT;
            } else {
                result = setCameraPower(helper, false);
                helper.close();
            }

        }
        return result;
    }

    /////////////////////////////////////////////////////////////////////////
    /////////////////////////// Handlers ////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////

    private class WorkerHandler extends Handler {

        public WorkerHandler(Looper l) {
            super(l);
        }

        @Override
        public void handleMessage(Message msg) {
            // Unknown message codes are ignored.
            switch (msg.what) {
                case MSG_FIND_MTP:
                    findMtpDevice((FirmwareRequest) msg.obj);
                    break;

                case MSG_TIMEOUT_MTP:
                    handleTimeout();
                    break;

                case MSG_OPEN_MTP:
                    performTransfer((MtpDevice) msg.obj);
                    break;

                case MSG_CANCEL:
                    handleCancel();
                    break;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Private ///////////////////////////////
    /////////////////////////////////////////////////////////////////////////

    /*
     * Runs a request on the worker thread and waits for its result
     */

    private int runTransaction(FirmwareRequest request, ModManager modManager,
            ModOEMSubsystemService service) {
        // The method blocks for up to transactionTimeout plus several fixed sleeps, so calls from
        // the main looper are rejected outright.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Can't call from UI thread");
        }

        synchronized (this) {
            if (current != null) {
                // Only one transaction may run at a time. The check is done under the lock against
                // `current`, which finish clears.
                return OsConstants.EBUSY;
            }
        }

        // Resetting to -1 tells publishResult that this caller has not begun waiting yet, so a
        // fast worker parks instead of writing a result that would be overwritten with ETIMEDOUT
        // below.
        result = -1;
        subsystemService = service;

        if (LOG_ENABLED && request.operation == 0) {
            request.initialVersion = pollVersion(request.helper);
            Log.i(TAG, "Current firmware version: " + request.initialVersion);
        }

        if (LOG_ENABLED) Log.i(TAG, "Switching camera ON");
        // On power-on failure the helper is closed here, because finish will never run for this
        // request.
        int err = setCameraPower(request.helper, true);
        if (err != 0) {
            if (LOG_ENABLED) Log.e(TAG, "Can't switch camera ON");
            request.helper.close();
        } else {
            synchronized (this) {
                // Set this, so USB callbacks can match devices
                current = request;
                this.modManager = modManager;
                // The registration count goes up only when registration succeeds, and finish
                // decrements it for every finished request.
                if (modManager.registerModListener(modListener, new int[] {256})) {
                    registrationCount++;
                }
            }
            // Start
            workerHandler.obtainMessage(MSG_FIND_MTP, request).sendToTarget();

            if (LOG_ENABLED) {
                if (request.operation == 0) {
                    Log.i(TAG, "Requesting load S10 firmware and wait");
                } else if (request.operation == 1) {
                    Log.i(TAG, "Requesting fetch S10 logs");
                }
            }

            // Wait
            synchronized (this) {
                // Trace of a fast worker: publishResult sees -1 and waits. This line sets
                // ETIMEDOUT and notifyAll wakes it, and wait() below releases the monitor.
                // publishResult then sets, say, 0 and notifies, and this caller returns 0. If no
                // result arrives within transactionTimeout, ETIMEDOUT stays.
                result = OsConstants.ETIMEDOUT;
                notifyAll();
                try {
                    wait(transactionTimeout);
                } catch (InterruptedException e) {
                    // Ignored
                }
                // Read while still holding the monitor, so the value is the one publishResult
                // stored. The power-off sleep and the 1 s pause in finish both count against
                // transactionTimeout.
                err = result;
            }
        }
        return err;
    }

    /**
     * Scans the table pairwise. A table {v1, p1, v2, p2} checks (v1, p1) and then (v2, p2), and an
     * empty table matches nothing.
     */
    private boolean isSupportedDevice(UsbDevice usbDevice) {
        int vid = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();
        boolean found = false;
        for (int i = 0; i < vidPidTable.length; i += 2) {
            if (vid == vidPidTable[i] && pid == vidPidTable[i+1]) {
                found = true;
                break;
            }
        }
        return found;
    }

    private void findMtpDevice(FirmwareRequest request) {
        List<UsbDevice> devices;
        // Registering returns the devices already listed, and it also enables the later attach and
        // MTP callbacks on this loader.
        devices = usbMonitor.registerListener(this);
        if (devices != null) {
            for (UsbDevice usbDevice : devices) {
                if (LOG_ENABLED) {
                    Log.i(TAG, usbDevice.getVendorId() + ":" + usbDevice.getProductId()
                            + " " + usbDevice.getDeviceName());
                }
                // Only the first supported device in the list is tried. If it cannot be opened,
                // the switch timeout below is posted.
                if (isSupportedDevice(usbDevice)) {
                    MtpDevice mtpDevice = usbMonitor.openMtpDevice(usbDevice);
                    if (mtpDevice != null) {
                        // Recorded so that onMtpDeviceRemoved can recognise this device as the one
                        // in use.
                        request.usbDevice = usbDevice;
                        workerHandler.obtainMessage(MSG_OPEN_MTP, mtpDevice).sendToTarget();
                        return;
                    }
                    break;
                }
            }
        }

        // No device found, wait
        workerHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_MTP, switchTimeout);
    }

    private void handleTimeout() {
        finish(OsConstants.ETIMEDOUT);
    }

    private void performTransfer(MtpDevice mtpDevice){
        // Request fields are copied under the lock, and the transfer itself runs outside it, so
        // callbacks and cancel can still take the monitor.
        int status;
        long size;
        ParcelFileDescriptor imageFd = null;
        int operation;
        String[] outputPaths;

        synchronized (this) {
            // A cancel or timeout may already have finished the request, in which case the
            // transfer is skipped.
            if (current == null) {
                return;
            }
            size = current.imageSize;
            operation = current.operation;
            outputPaths = current.outputPaths;
            current.mtpDevice = mtpDevice;
            if (current.imageFd != null) {
                try {
                    // The transfer uses its own duplicate so finish can close the request's
                    // descriptor independently. If dup fails, imageFd stays null and
                    // uploadFirmware returns EINVAL.
                    imageFd = current.imageFd.dup();
                } catch (IOException e) {
                    // left null
                }
            }
            if (subsystemService != null) {
                // Sets the subsystem service's timeout to 240000 before the long transfer starts.
                subsystemService.setTimeout(240000);
            }
        }

        status = OsConstants.EINVAL;

        switch (operation) {
            case 0:
                status = uploadFirmware(mtpDevice, imageFd, size);
                if (imageFd != null) {
                    try {
                        imageFd.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (LOG_ENABLED) Log.i(TAG, "Update command returns " + status);
                break;
            case 1:
                status = downloadLogs(mtpDevice, outputPaths);
                if (LOG_ENABLED) Log.i(TAG, "Get log command returns " + status);
                break;
            default:
                break;
        }

        // Every path ends in finish, including an unknown operation, which reports the EINVAL set
        // above.
        finish(status);
    }

    private void handleCancel() {
        finish(OsConstants.ECANCELED);
    }

    /**
     * Finishes with ECANCELED only when vendor ID, product ID and unique ID all equal the running
     * request's. Any difference, or no running request, leaves things as they are.
     */
    private void cancelIfMismatch(int vid, int pid, UUID uuid) {
        synchronized (this) {
            if (current == null) {
                return;
            }

            if (current.vendorId != vid || current.productId != pid ||
                !Utils.equals(current.uniqueId, uuid)) {
                // Ignore
                return;
            }
        }

        finish(OsConstants.ECANCELED);
    }

    private void finish(int result) {
        // Cleared first so a queued timeout cannot finish the next request.
        workerHandler.removeMessages(MSG_TIMEOUT_MTP);

        int err = 0;
        int imageVersion = -1;
        int operation = -1;
        FirmwareRequest request;
        synchronized (this) {
            request = current;
            // A second finish for the same request, for example a cancel racing the transfer,
            // finds `current` null and does nothing.
            if (request == null) {
                // Possibly the transaction finishes, or has
                // timeout
                return;
            }

            if (request.imageFd != null) {
                // The expected version is read before the descriptor is closed, because it comes
                // from the image header.
                if (request.imageSize > DLOAD_IMAGE_NONE_THRESHOLD &&
                    request.operation == 0) {
                    // Read the expected version from full-size images only
                    imageVersion = readS10Version(request.imageFd.getFileDescriptor());
                }
                try {
                    request.imageFd.close();
                } catch (IOException e) {
                    // ignore
                }
                request.imageFd = null;
            }

            // From here on, USB callbacks and cancels no longer see this request.
            usbMonitor.unregisterListener(this);
            current = null;
            registrationCount--;
            // Once no registrations remain, the listener is registered again with a null filter.
            if (registrationCount == 0 && modManager != null) {
                modManager.registerModListener(modListener, null);
            }
            subsystemService = null;

            if (request.mtpDevice != null) {
                // Closing the device here means performTransfer must not use it afterwards. That
                // order holds because both run on the worker, except when finish is reached from
                // an accessory callback.
                request.mtpDevice.close();
                request.mtpDevice = null;
            }

            operation = request.operation;
        }

        // Power-off happens outside the lock because it blocks for 5 s on success.
        err = setCameraPower(request.helper, false);
        if (err != 0) {
            if (LOG_ENABLED) Log.i(TAG, "Can't turn off camera");
        }

        // Runs only for a successful upload with a readable header version. For a polled "3.17",
        // major 3 and minor 17 give (3 << 16) | 17 = 196625, which must equal imageVersion or the
        // result becomes ESTALE.
        if ((operation == 0) && (imageVersion != -1) && (result == 0)) {
            String version = pollVersion(request.helper);
            if (LOG_ENABLED) Log.i(TAG, "New firmware version: " + version);

            if (!TextUtils.isEmpty(version)) {
                int dotPos = version.indexOf('.');
                // Skips versions with no dot or with nothing after it, such as "3.". A non-numeric
                // part, as in "3.17.2", leaves toCompare at -1, and the check is skipped.
                if (dotPos >= 0 && dotPos + 1 < version.length()) {
                    String major = version.substring(0, dotPos);
                    String minor = version.substring(dotPos + 1);
                    int toCompare = -1;
                    try {
                        int major_i = Integer.parseInt(major);
                        int minor_i = Integer.parseInt(minor);
                        // Major goes into the high 16 bits and minor into the low 16, the same
                        // layout readS10Version produces.
                        toCompare = (major_i << 16 & 0xFFFF0000) | (minor_i & 0x0000FFFF);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                    if (toCompare != -1 && imageVersion != toCompare) {
                        if (LOG_ENABLED) Log.e(TAG, "S10 version mismatch, expected: " + imageVersion
                                + ", got: " + toCompare);
                        result = OsConstants.ESTALE;
                    }
                }
            }
        }

        if (request.helper != null) {
            request.helper.close();
        }

        // Let's wait a while before we can reply to any request from the ModManager
        if (LOG_ENABLED) Log.i(TAG, "Sleeping for a while before doing anything");
        sleepMillis(1000);

        // Wakes the caller blocked in runTransaction, then closes the USB monitor and quits the
        // worker thread.
        publishResult(result);
        shutdown();
    }

    private void publishResult(int result) {
        if (LOG_ENABLED) Log.i(TAG, "Setting return result: " + result);
        synchronized (this) {
            // If the caller is not yet waiting, this parks until runTransaction's notifyAll. The
            // result is written only after that, so ETIMEDOUT cannot overwrite it.
            if (this.result == -1) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Ignored
                }
            }
        }
        synchronized (this) {
            this.result = result;
            notifyAll();
        }
    }

    /**
     * Read the S10 version from the 4 bytes at offset 12 of the image file,
     * restoring the file position afterwards.
     * @return version, or -1 if it can't be read
     */
    private int readS10Version(FileDescriptor fd) {
        int result = -1;
        try {
            // The position is saved because the caller's descriptor is reused afterwards. A failed
            // seek or a short read leaves the result at -1.
            long currentPos = Os.lseek(fd, 0, OsConstants.SEEK_CUR);

            // Seek to version position
            if (Os.lseek(fd, 12, OsConstants.SEEK_SET) >= 0) {
                byte[] buffer = new byte[4];
                if (Os.read(fd, buffer, 0, buffer.length) == buffer.length) {
                    // Each 16-bit half is little-endian, with the high half first. Bytes 03 00 11
                    // 00 at offset 12 give 0x00030011 = 196625, matching a polled version "3.17"
                    // in finish.
                    result =
                            (buffer[2] & 0x000000FF) |
                            ((buffer[3] & 0x000000FF) << 8 & 0x0000FF00) |
                            ((buffer[0] & 0x000000FF) << 16 & 0x00FF0000) |
                            ((buffer[1] & 0x000000FF) << 24 & 0xFF000000);
                    if (LOG_ENABLED) Log.i(TAG, "S10 version in image file = " + result);
                }
            }

            // Restore position
            Os.lseek(fd, currentPos, OsConstants.SEEK_SET);
        } catch (ErrnoException | InterruptedIOException e) {
            if (LOG_ENABLED) Log.w(TAG, "Can't read S10 version from image file", e);
        }
        return result;
    }

    /*
     * Power and time related operations
     */

    private int setCameraPower(CameraFirmwareHelper helper, boolean power) {
        // Returns EFAULT for a null helper or a failed switch. Every successful switch, on or off,
        // blocks the calling thread for 5 s.
        int result;
        if (helper == null) {
            result = OsConstants.EFAULT;
        } else {
            if (!helper.setPowered(context, power)) {
                result = OsConstants.EFAULT;
            } else {
                result = 0;
            }
            if (result == 0) {
                // Sleep for a while after a successful switch
                sleepMillis(5000);
            }
        }
        return result;
    }

    private void sleepMillis(long ms) {
        try {
            // An interrupt ends the sleep early. The interrupted status is cleared by the throw
            // and not restored.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Ignore
        }
    }

    private String pollVersion(CameraFirmwareHelper helper) {
        if (helper == null) {
            return null;
        }

        // Retry a couple of times while the version reads as "0"
        String v = helper.readVersion();
        // A "0" reading triggers up to two retries 1 s apart, so there are three reads in all and
        // about 2 s of waiting. Any other value, including null, returns immediately.
        int i = 2;
        while (TextUtils.equals("0", v) && i-- > 0) {
            sleepMillis(1000);
            v = helper.readVersion();
        }
        return v;
    }

    private String describeStatus(CameraFirmwareHelper helper) {
        if (helper == null) {
            return "unknown";
        }
        // Helper states 0, 1 and 2 map to the strings setStatus and callers use. Any other value
        // becomes "unknown".
        switch (helper.getState()) {
            case 0:
                return "idle";
            case 1:
                return "in_use";
            case 2:
                return "in_updating";
            default:
                return "unknown";
        }
    }

    private int uploadFirmware(MtpDevice mtpDevice, ParcelFileDescriptor fd, long size) {
        // Error codes: ENODEV for no usable storage, EINVAL for a null fd, ENOMEM for too little
        // space, the errno carried by a send failure, ENOENT or EIO when the object on the device
        // cannot be verified, EPROTO when the vendor command is refused, and ENOTSUP for
        // reflection errors.
        int[] storageIds = mtpDevice.getStorageIds();
        if (storageIds == null || storageIds.length == 0) {
            if (LOG_ENABLED) Log.e(TAG, "No valid storage ID");
            return OsConstants.ENODEV;
        }
        if (fd == null) {
            if (LOG_ENABLED) Log.e(TAG, "Invalid file handle");
            return OsConstants.EINVAL;
        }

        // Find the first valid storage unit
        MtpStorageInfo storageInfoFinal = null;
        int countFinal = 0;
        MtpStorageInfo storageInfoCandidate;
        String storageDesc = "";
        for (int storageId : storageIds) {
            storageInfoCandidate = mtpDevice.getStorageInfo(storageId);
            if (storageInfoCandidate != null) {
                // Picks the first storage whose info is non-null, while still collecting every
                // storage's details for the log line below.
                if (++countFinal == 1) {
                    storageInfoFinal = storageInfoCandidate;
                }
                storageDesc += "{id: " + storageId
                        + ", description: " + storageInfoCandidate.getDescription()
                        + ", free space: " + storageInfoCandidate.getFreeSpace()
                        + "}";
            }
        }

        if (storageInfoFinal == null) {
            if (LOG_ENABLED) Log.e(TAG, "No valid storage found");
            return OsConstants.ENODEV;
        }

        if (storageIds.length > 1 && LOG_ENABLED) {
            Log.w(TAG, "Found multiple PTP devices, use the first one: "
                    + storageDesc);
        }

        // Free space is checked against the full image size before anything is sent.
        if (storageInfoFinal.getFreeSpace() < size) {
            if (LOG_ENABLED) Log.e(TAG, "No enough space: required: " + size
                    + ", available: " + storageInfoFinal.getFreeSpace());
            return OsConstants.ENOMEM;
        }

        MtpObjectInfo resultObjectInfo = null;
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                resultObjectInfo = sendObjectLegacy(mtpDevice, fd.getFd(), size);
            } else {
                resultObjectInfo = sendObjectModern(mtpDevice, fd, size);
            }
        } catch (ErrnoException e) {
            return e.errno;
        }

        if (resultObjectInfo == null) {
            return OsConstants.ENOENT;
        }

        try {
            MtpObjectInfo infoOnDevice =
                    mtpDevice.getObjectInfo(resultObjectInfo.getObjectHandle());
            if (infoOnDevice == null) {
                if (LOG_ENABLED) Log.e(TAG, "File not found after sending");
                return OsConstants.ENOENT;
            } else if (infoOnDevice.getCompressedSize() != size) {
                if (LOG_ENABLED) Log.e(TAG, "File size mismatch after sending");
                return OsConstants.EIO;
            }

            // Sent only after the object is verified, with a command value that depends on the
            // same size split as the file name.
            final int vendorCmd = chooseVendorCmd(size);
            final Boolean result = (Boolean) sendVendorCmdMethod.invoke(
                    mtpDevice, 0x90A1, vendorCmd
            );
            // invoke boxes the result, so a null or false both count as refusal.
            if (result == null || !result) {
                if (LOG_ENABLED) Log.e(TAG, "Failed to send vendor cmd");
                return OsConstants.EPROTO;
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            if (LOG_ENABLED) Log.e(TAG, "Exception", e);
            return OsConstants.ENOTSUP;
        }

        return 0;
    }

    private MtpObjectInfo sendObjectLegacy(MtpDevice mtpDevice, int fd, long size)
            throws ErrnoException {
        // On M and older, the object info is built natively, and its private fields are then set
        // by name through the native helpers.
        MtpObjectInfo info = newMtpObjectInfo();
        if (info == null) {
            if (LOG_ENABLED) Log.e(TAG, "Cannot create mtp object info");
            throw new ErrnoException("", OsConstants.ENOENT);
        }

        if (LOG_ENABLED) Log.i(TAG, "Sending file("+size +" bytes)");

        try {
            setIntField(info, "mFormat", MtpConstants.FORMAT_EXECUTABLE);
            setStringField(info, "mName", chooseFirmwareName(size));
            setIntField(info, "mAssociationType", 0);
            setLongField(info, "mDateModified", System.currentTimeMillis());
            // Only the low 32 bits of the size are stored in mCompressedSize, because the value is
            // cast to int.
            setIntField(info, "mCompressedSize", (int) size);
            setIntField(info, "mParent", 0);

            Object result = sendObjectInfoMethod.invoke(mtpDevice, info);
            // The reflective call's result is unboxed as a long, and a negative value counts as
            // failure.
            if (result == null || (long) result < 0) {
                if (LOG_ENABLED) Log.e(TAG, "Failed to send object info");
                throw new ErrnoException("", OsConstants.EPROTO);
            }

            Boolean objectSent = (Boolean) sendObjectMethod.invoke(mtpDevice, info, fd);
            if (objectSent == null || !objectSent) {
                if (LOG_ENABLED) Log.e(TAG, "Failed to send object");
                throw new ErrnoException("", OsConstants.EPROTO);
            }

            // Returns the locally built info. uploadFirmware reads its object handle to look the
            // file up on the device.
            return info;
        } catch (IllegalAccessException | InvocationTargetException e) {
            if (LOG_ENABLED) Log.e(TAG, "Exception", e);
            throw new ErrnoException("", OsConstants.ENOTSUP);
        }
    }

    private MtpObjectInfo sendObjectModern(MtpDevice mtpDevice, ParcelFileDescriptor fd, long size)
            throws ErrnoException {
        // On newer releases the public builder sets the same fields the legacy path writes by
        // name.
        MtpObjectInfo info = new MtpObjectInfo.Builder()
                .setFormat(MtpConstants.FORMAT_EXECUTABLE)
                .setName(chooseFirmwareName(size))
                .setAssociationType(0)
                .setDateModified(System.currentTimeMillis())
                .setCompressedSize(size)
                .setParent(0)
                .build();

        if (LOG_ENABLED) Log.i(TAG, "Sending file("+size +" bytes)");

        // The returned info carries the handle the device assigned, and sendObject below writes
        // the file data to that handle.
        MtpObjectInfo result = mtpDevice.sendObjectInfo(info);
        if (result == null) {
            if (LOG_ENABLED) Log.e(TAG, "Failed to send object info");
            throw new ErrnoException("", OsConstants.EPROTO);
        }

        boolean objectSent = mtpDevice.sendObject(result.getObjectHandle(), size, fd);
        if (!objectSent) {
            if (LOG_ENABLED) Log.e(TAG, "Failed to send object");
            throw new ErrnoException("", OsConstants.EPROTO);
        }

        return result;
    }

    private String chooseFirmwareName(long size) {
        // 1048575 bytes gives bootloaderName, while 1048576 bytes and above give fwName.
        return size < DLOAD_IMAGE_NONE_THRESHOLD ? bootloaderName : fwName;
    }

    private int chooseVendorCmd(long size) {
        // 7 for bootloader-sized images, 6 for firmware images
        return size < DLOAD_IMAGE_NONE_THRESHOLD ? 7 : 6;
    }

    // Fetch the log file from the device
    private int downloadLogs(MtpDevice mtpDevice, String[] outputPaths) {
        // err becomes 0 only when the import succeeds. Any other outcome, such as no matching
        // file, is reported as ENOENT at the end.
        int err = OsConstants.EINVAL;

        int[] storageIds = mtpDevice.getStorageIds();
        if (storageIds == null || storageIds.length == 0) {
            if (LOG_ENABLED) Log.e(TAG, "No valid storage ID");
            return OsConstants.ENODEV;
        }

        // Find the first valid storage unit
        MtpStorageInfo storageInfoFinal = null;
        int countFinal = 0;
        MtpStorageInfo storageInfoCandidate;
        String storageDesc = "";
        for (int storageId : storageIds) {
            storageInfoCandidate = mtpDevice.getStorageInfo(storageId);
            if (storageInfoCandidate != null) {
                if (++countFinal == 1) {
                    storageInfoFinal = storageInfoCandidate;
                }
                storageDesc += "{id: " + storageId
                        + ", description: " + storageInfoCandidate.getDescription()
                        + ", free space: " + storageInfoCandidate.getFreeSpace()
                        + "}";
            }
        }

        if (storageInfoFinal == null) {
            if (LOG_ENABLED) Log.e(TAG, "No valid storage found");
            return OsConstants.ENODEV;
        }

        if (storageIds.length > 1 && LOG_ENABLED) {
            Log.w(TAG, "Found multiple PTP devices, use the first one: "
                    + storageDesc);
        }

        // Look for the log file in the first storage ID
        int[] handles = mtpDevice.getObjectHandles(storageIds[0], 0, -1);
        // Objects are listed from storageIds[0], whatever storage the selection above logged.
        if (handles != null) {
            for (int handle : handles) {
                MtpObjectInfo mtpObjectInfo = mtpDevice.getObjectInfo(handle);
                if (LOG_ENABLED && mtpObjectInfo != null){
                    Log.d(TAG, mtpObjectInfo.getName());
                }
                // Only the first object whose name equals logFileName is tried. The loop stops
                // after it, even if its import fails.
                if ((mtpObjectInfo != null) && this.logFileName.equals(mtpObjectInfo.getName())) {
                    int compSize = mtpObjectInfo.getCompressedSize();
                    if (LOG_ENABLED) Log.i(TAG, "Getting log file("+compSize +" bytes)");
                    if (mtpDevice.importFile(handle, outputPaths[0])) {
                        if (LOG_ENABLED) Log.i(TAG, "Logs written into " + outputPaths[0]);
                        // Delete file from S10
                        if (mtpDevice.deleteObject(handle)) {
                            if (LOG_ENABLED) Log.i(TAG, "Deleted log file " + this.logFileName
                                    + " from S10");
                        } else {
                            if (LOG_ENABLED) Log.i(TAG, "Unable to delete log file "
                                    + this.logFileName + " from S10");
                        }
                        err = 0;
                    }else {
                        if (LOG_ENABLED) Log.i(TAG, "Failed to retrieve logs");
                    }
                    break;
                }
            }
        }

        return err != 0 ? OsConstants.ENOENT : 0;
    }

    /**
     * Used only by sendObjectLegacy, to create and fill MtpObjectInfo where the public builder is
     * not used.
     */
    private static native MtpObjectInfo newMtpObjectInfo();
    private static native void setIntField(MtpObjectInfo info, String name, int value);
    private static native void setLongField(MtpObjectInfo info, String name, long value);
    private static native void setStringField(MtpObjectInfo info, String name, String value);
    native static String getFirmwareVersion(String switchPath);

}
