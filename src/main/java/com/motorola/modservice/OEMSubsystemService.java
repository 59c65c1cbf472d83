/*
 * Serves OEM firmware requests for mods by looking up a ModFirmwareController for the vendor and
 * product id in a SubsystemRegistry created in onCreate. Images first go through processImages,
 * which fills lists of output images and sizes, and each output is then flashed in order with a
 * freshly looked-up controller. Property reads support version, status and logs, while writes
 * support status only. Each controller obtained from findController is released in a finally block
 * after use.
 */
package com.motorola.modservice;

import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.Log;

import com.motorola.mod.ModManager;
import com.motorola.mod.ModOEMSubsystemService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OEMSubsystemService extends ModOEMSubsystemService {

    private static final boolean debug = ModManagerService.adbInsecure;

    private static final String LOG_TAG = "RCFwSvc";

    private SubsystemRegistry registry;

    @Override
    public void onCreate() {
        super.onCreate();
        registry = new SubsystemRegistry(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int onOEMImages(
            int vid, int pid, UUID uid,
            List<ParcelFileDescriptor> images,
            List<Integer> imageSizes,
            ModManager mm) {
        List<ParcelFileDescriptor> output = new ArrayList<>();
        List<Integer> outputSize = new ArrayList<>();
        ModFirmwareController controller = registry.findController(vid, pid);
        // ENOTSUP is returned when no controller matches the ids.
        int result = OsConstants.ENOTSUP;
        if (controller != null) {
            try {
                result = controller.processImages(images, imageSizes, output, outputSize);
            } catch (Exception e) {
                if (debug) Log.e(LOG_TAG, "Exception", e);
                // Any exception from processing is reported as EFAULT.
                result = OsConstants.EFAULT;
            } finally {
                controller.release();
            }
            if (result == 0) {
                // Flashing stops at the first nonzero result, which is returned; e.g. with three
                // outputs and a failure on the second, the third is never flashed.
                for (int i = 0; i < output.size(); i++) {
                    // A new lookup per image, each released after its own flash.
                    ModFirmwareController mf = registry.findController(vid, pid);
                    try {
                        result = mf.flashImage(
                                    output.get(i), outputSize.get(i),
                                    mm, vid, pid, uid,
                                    this);
                    } catch (Exception e) {
                        if (debug) Log.e(LOG_TAG, "Exception", e);
                        result = OsConstants.EFAULT;
                    } finally {
                        if (mf != null) mf.release();
                    }
                    if (result != 0) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected String getSubsystemProperty(
            int vid, int pid, UUID uid,
            String property,
            ModManager mm) {
        // Stays null for an unknown controller, an unsupported property or an exception.
        String res = null;
        ModFirmwareController controller = registry.findController(vid, pid);
        if (controller != null) {
            try {
                switch (property){
                    case "version":  // Get firmware version
                        res = controller.getVersion(mm, vid, pid, uid);
                        break;
                    case "status":  // Get firmware status
                        res = controller.getStatus(mm, vid, pid, uid);
                        break;
                    case "logs": // Get firmware logs
                        res = controller.getLogs(mm, vid, pid, uid, this);
                        break;
                    default:
                        if (debug) Log.w(LOG_TAG, "Unsupported property: " + property);
                }
            } catch (Exception e) {
                if (debug) Log.e(LOG_TAG, "Exception", e);
            } finally {
                controller.release();
            }
        }
        return res;
    }

    @Override
    protected int setSubsystemProperty(
            int vid, int pid, UUID uid,
            String property, String value,
            ModManager mm) {
        // Only "status" can be set; an exception leaves ENOTSUP as the result.
        int res = OsConstants.ENOTSUP;
        ModFirmwareController controller = registry.findController(vid, pid);
        if (controller != null) {
            try {
                switch (property){
                    case "status":  // Set firmware status
                        res = controller.setStatus(mm, vid, pid, uid, value);
                        break;
                    default:
                        if (debug) Log.w(LOG_TAG, "Unsupported property: " + property);
                }
            } catch (Exception e) {
                if (debug) Log.e(LOG_TAG, "Exception", e);
            } finally {
                controller.release();
            }
        }
        return res;
    }
}
