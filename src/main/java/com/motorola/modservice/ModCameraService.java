/*
 * Follows a mod device whose name file reads "camera_ext" and switches a feature called FPS Nav
 * off and on by broadcasting TOGGLE_FPS_NAV intents. An "add" event for that device records its
 * path and registers a CameraManager availability callback. A matching "remove" event unregisters
 * the callback and turns FPS Nav back on. While the callback is registered and fpsNavMode is 1,
 * each non-front camera that becomes unavailable turns FPS Nav off, and each one that becomes
 * available turns it on. The callback shares state with the outer class: the registered callback,
 * the list of available ids and a cache of lens facings.
 */
package com.motorola.modservice;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.IInterface;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;
import com.motorola.mod.Utils;

import java.util.ArrayList;

public class ModCameraService extends ModServiceClient {
    /**
     * Read once when the class is initialised, so later changes to ModManagerService.adbInsecure
     * do not affect logging.
     */
    private static final boolean debugLogging = ModManagerService.adbInsecure;
    private String devicePath;
    /**
     * Stays 0 until onConnected reads the fifth builtin config byte; the camera callbacks send
     * toggles only when it is 1.
     */
    private int fpsNavMode = 0;
    private Context context;
    /**
     * Non-null only while a camera_ext device is tracked and registration succeeded; the callbacks
     * check it so that late events are ignored.
     */
    private CameraAvailabilityCallback cameraCallback;
    /**
     * Stays null until the first non-front camera is reported available, and goes back to null on
     * a successful unregister.
     */
    private ArrayList<String> availableCameraIds;
    /**
     * Filled lazily by isBackFacing and cleared before each fresh registration, so facings from an
     * earlier registration are not reused.
     */
    private ArrayMap<String, Integer> lensFacingById = new ArrayMap<>();

    @Override
    public IInterface createService(Object[] raw) {
        return newInterface(raw);
    }

    ModCameraService(Context context) {
        super(ModProtocol.Protocol.CAMERA_EXT, context);
        this.context = context;
    }

    public CameraBinder newInterface(Object... raw) {
        // raw[0] must be a Context, or the cast throws.
        return new CameraBinder(this, (Context) raw[0]);
    }

    @Override
    public void onConnected(ModDevice modDevice, ModConnection connection) {
        // Skip defaults when there is no active connection
        if (!hasEnabledConnection()) {
            if (debugLogging) Log.i("ModCameraService", "Skippng defaults for camera, no active one");
            return;
        }

        if (debugLogging) Log.i("ModCameraService", "Setting defaults for " + connection);

        byte[] builtinConfigs = modDevice.getBuiltinConfigs();
        // Needs at least five bytes so that index 4 exists; for example, a five-byte array with
        // last byte 1 sets fpsNavMode to 1.
        if (builtinConfigs != null && builtinConfigs.length > 4) {
            fpsNavMode = builtinConfigs[4];
            if (debugLogging) Log.i("ModCameraService", "FPS Nav behavior = " + fpsNavMode);
            if (fpsNavMode == 1) {
                // We're managing actual state in our camera callback
                // that will be removed when we're disconnected
                ArrayList<String> availableCameraIds = this.availableCameraIds;
                // Turns FPS Nav off only if the list exists but is empty, meaning every non-front
                // camera reported available has since gone unavailable. A null list, where nothing
                // has been reported yet, changes nothing.
                if (cameraCallback != null
                        && availableCameraIds != null
                        && availableCameraIds.size() == 0) {
                    toggleFpsNav(false);
                }
            }
        }
    }

    private void toggleFpsNav(boolean enabled) {
        if (debugLogging) Log.i("ModCameraService", "Trying to toggle FPS Nav to " + enabled);
        Intent intent = new Intent("com.motorola.mod.action.TOGGLE_FPS_NAV");
        // Receivers read the wanted state from the boolean "mode" extra; delivery goes to the
        // current user and is limited to holders of the MOD_INTERNAL permission.
        intent.putExtra("mode", enabled);
        Context context = this.context;
        UserHandle userHandle = CurrentUserHandle.get();
        context.sendBroadcastAsUser(intent, userHandle, "com.motorola.mod.permission.MOD_INTERNAL");
    }

    private void onDeviceAdded(String devicePath) {
        String name = Utils.readFile(devicePath + "/name");
        if (TextUtils.equals("camera_ext", name)) {
            if (debugLogging) Log.i("ModCameraService", "Found camera_ext device: " + devicePath);
            this.devicePath = devicePath;
            // A repeated add while a callback is registered only updates the path, so the callback
            // is never registered twice.
            if (cameraCallback == null) {
                lensFacingById.clear();
                cameraCallback = registerCameraCallback();
            }
        } else {
            if (debugLogging) Log.i("ModCameraService", "Ignoring device add: " + devicePath);
        }
    }

    private void onDeviceRemoved(String devicePath) {
        // Only removal of the tracked camera_ext path counts; other paths are logged and ignored.
        if (!TextUtils.isEmpty(this.devicePath) && TextUtils.equals(this.devicePath, devicePath)) {
            if (debugLogging) Log.i("ModCameraService", "camera_ext device: " + devicePath + " is gone");
            unregisterCameraCallback();
            // FPS Nav is re-enabled whatever fpsNavMode is.
            toggleFpsNav(true);
        } else {
            if (debugLogging) Log.i("ModCameraService", "Ignoring device removal: " + devicePath);
        }
    }

    private CameraAvailabilityCallback registerCameraCallback() {
        if (debugLogging) Log.i("ModCameraService", "Registering camera callback");

        CameraAvailabilityCallback callback = null;
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            callback = new CameraAvailabilityCallback();
            // On any exception null is returned, so cameraCallback stays null and the next
            // camera_ext add tries to register again.
            cameraManager.registerAvailabilityCallback(callback, null);
        } catch (Exception e) {
            if (debugLogging) Log.e("ModCameraService", "Unable to register camera callback", e);
            callback = null;
        }
        return callback;
    }

    private void unregisterCameraCallback() {
        if (debugLogging) Log.i("ModCameraService", "UnRegistering camera callback");

        if (cameraCallback != null) {
            try {
                CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                cameraManager.unregisterAvailabilityCallback(cameraCallback);
                // The fields are reset only after a successful unregister; if it throws,
                // cameraCallback stays set and onStop or a later removal tries again.
                cameraCallback = null;
                availableCameraIds = null;
            } catch (Exception e) {
                if (debugLogging) Log.e("ModCameraService", "Unable to unregister", e);
            }
        }
    }

    @Override
    public void onModEvent(ModDevice modDevice, String action, String path) {
        if ("add".equals(action)) {
            onDeviceAdded(path);
        } else if ("remove".equals(action)) {
            onDeviceRemoved(path);
        }
    }

    @Override
    public void onStop() {
        // Cleanup state
        if (cameraCallback != null) {
            unregisterCameraCallback();
        }
    }

    String getDevicePath(String type) {
        if (TextUtils.equals("v4l_path", type)) {
            // Only the "v4l_path" key is answered; it gives the last camera_ext path seen, or null
            // before any add.
            return devicePath;
        }
        return null;
    }

    private class CameraAvailabilityCallback extends CameraManager.AvailabilityCallback {
        @Override
        public void onCameraAvailable(String cameraId) {
            if (debugLogging) Log.i("ModCameraService", "Camera now available: " + cameraId);

            // Only enable FPS Nav again if back-facing camera is back on
            if (cameraCallback == null) {
                if (debugLogging) Log.i("ModCameraService", "RC not connected: ");
            } else if (isBackFacing(cameraId) && fpsNavMode == 1) {
                if (availableCameraIds == null) {
                    availableCameraIds = new ArrayList<>();
                }
                // A camera reported available twice is stored twice; each unavailable report
                // removes one copy.
                availableCameraIds.add(cameraId);
                toggleFpsNav(true);
            }
        }

        @Override
        public void onCameraUnavailable(String cameraId) {
            if (debugLogging) Log.i("ModCameraService", "Camera not available: " + cameraId);

            // Disable FPS Nav while a non-front camera is in use
            if (cameraCallback == null) {
                if (debugLogging) Log.i("ModCameraService", "RC not connected: ");
            } else if (fpsNavMode == 1 && isBackFacing(cameraId)) {
                if (availableCameraIds != null) {
                    availableCameraIds.remove(cameraId);
                }
                toggleFpsNav(false);
            }
        }

        // True for any camera that is not front facing
        private boolean isBackFacing(String cameraId) {
            boolean isBack = false;
            // On a cache miss the whole id list is queried, so one miss caches every camera. For
            // example, with "0" back and "1" front, looking up "1" caches both ids and returns
            // false.
            Integer facing = lensFacingById.get(cameraId);
            if (facing != null) {
                isBack = facing != CameraMetadata.LENS_FACING_FRONT;
            } else {
                CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                try {
                    for (String id: cameraManager.getCameraIdList()) {
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                        int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        lensFacingById.put(id, lensFacing);
                    }
                } catch (CameraAccessException e) {
                    if (debugLogging) Log.e("ModCameraService", "Unable to access camera", e);
                }
                facing = lensFacingById.get(cameraId);
                if (facing != null) {
                    isBack = facing != CameraMetadata.LENS_FACING_FRONT;
                } else {
                    // An id that is still unknown is treated as front-facing, so no toggle is
                    // sent.
                    if (debugLogging) Log.w("ModCameraService", "Can't find camera with id=" + cameraId);
                }
            }
            return isBack;
        }
    }
}
