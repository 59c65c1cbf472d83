package com.motorola.otalibrary;

import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.ContentUpdateStatus;
import com.motorola.otalibrary.shared.DeviceId;
import com.motorola.otalibrary.shared.DownloadPreference;
import com.motorola.otalibrary.shared.OtaInfo;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Every method here requires the INTERACT_OTA_LIBRARY permission. init must be the first call, so
 * that the client is registered and its callback is in place before any other request.
 * checkForNewContent and downloadContent do not return their outcome. Results arrive later through
 * checkContentResponse and downloadContentResponse on the callback passed to init, so a client
 * that passed null to init never sees them. External work follows a fixed order: call
 * setContentUpdateStatus while an external download is in progress, cancelContentUpdate if that
 * download fails, and startContentInstall before installing it. This lets the library avoid
 * running a conflicting download of its own. Forced checks and downloads leave the regular polling
 * untouched but are still subject to any configured rate limiting. Failures are reported in two
 * styles. registerDevice and unregisterDevice return false, while the content calls and
 * getRegisteredDevices throw OtaException, so callers have to handle both.
 */
public interface ClientApi {
    /**
     * Initialize the client library operation.
     * <p>
     * This method must be called first in order to register the client
     * and initialize the callback object. If no callback methods are
     * provided, set callback to null.
     *
     * Requires permission: INTERACT_OTA_LIBRARY
     *
     * @param callback object which implements the ClientCallback
     *                 interface to return information about the
     *                 status of OTA content updates. Set to null to
     *                 disable callbacks.
     **/

    public void init(ClientCallback callback);

    /**
     * Register a device with the library.
     * <p>
     * This method registers a device with this client library. This
     * is like any other device with respect to executing device
     * updates.
     *
     * Requires permission: INTERACT_OTA_LIBRARY
     *
     * @param deviceId Unique identifier of the device.
     * @param otaInfo OTA-specific configuration information
     *                that can be set in the above parameter.
     *
     * @return Was device registration successful
     **/

    public boolean registerDevice(DeviceId deviceId, OtaInfo otaInfo);

    /**
     * Unregister a device with the library.
     * <p>
     * This method unregisters a device with this client library.
     *
     * Requires permission: INTERACT_OTA_LIBRARY
     *
     * @param deviceId Unique identifier of the device.
     *
     * @return Was device unregistration successful
     **/

    public boolean unregisterDevice(DeviceId deviceId);

    /**
     * Gets all devices previously registered into the library
     * <p>
     * Requires permission: INTERACT_OTA_LIBRARY
     *
     * @return List of device object
     **/
    public List<DeviceId> getRegisteredDevices() throws OtaException;

    /**
     * Get the status of OTA content for the specified device
     * <p>
     * This method returns the OTA content status of the
     * specified device. This status is updated at the appropriate
     * times during library operation and can be used to order
     * updates between this library and the platform.
     *
     * Requires permission: INTERACT_OTA_LIBRARY
     *
     * @param deviceId Unique identifier of the device.
     *
     * @return Current OTA content status of the identified device.
     **/

    public OtaInfo getOtaInfo(DeviceId deviceId);

    /**
     * Notify the library that an external download is in progress.
     * <p>
     * This method must be called by the client to notify the
     * library that a download is in progress in order to avoid
     * conflicts between downloads. If this download does not
     * target OTA content downloaded by the library the status
     * should be downloadDeferred. Otherwise the appropriate
     * status for the operation should be indicated.
     *
     * Requires permission: INTERACT_OTA_LIBRARY
     *
     * @param deviceId Unique identifier of the device.
     *
     * @param status status of the download
     **/

    public void setContentUpdateStatus(
            DeviceId deviceId,
            ContentUpdateStatus status
    ) throws OtaException;

    /**
     * Notify the library that an external download failed.
     * <p>
     * This method must be called by the client if a download
     * started using setContentUpdateStatus fails.
     *
     * Requires permission: INTERACT_OTA_LIBRARY
     *
     * @param deviceId Unique identifier of the device.
     * @param contentId Identifier string for the content
     *                  report in deviceInfo of registerDevice.
     **/

    public void cancelContentUpdate(
            DeviceId deviceId,
            @Nullable String contentId
    ) throws OtaException;

    /**
     * Notify the library than an external installation is begging
     * <p>
     * This method must be called by the client to notify the
     * library before a external download is begin installed in
     * order to avoid conflicts between downloads. The expectation
     * is that on return, the client can being installing the
     * downloaded content.
     *
     * Requires permission: INTERACT_OTA_LIBRARY
     *
     * @param deviceId Unique identifier of the device.
     **/

    public void startContentInstall(
            DeviceId deviceId
    ) throws OtaException;

    /**
     * Notify the library to immediately check for an OTA content update for the specified device
     * <p>
     *
     * This method forces an immediate check for an OTA update
     * for the identified device. This is independent of and does
     * not effect the regular OTA polling for the device. It is
     * however, subject to any confiugred rate limiting.
     *
     * Upon completion of the check, an OTA checkContentResponse
     * callback is generated to the client specifying the result of
     * the check.
     *
     * Requires permission: INTERACT_OTA_LIBRARY
     *
     * @param deviceId Unique identifier of the device.
     * @param checkReason A client-defined value indicating the reason for requesting the check. Permitted CheckReasons are limited to the client-defined or client-usable portions of CheckReason enum
     **/

    public void checkForNewContent(
            DeviceId deviceId,
            CheckReason checkReason
    ) throws OtaException;

    /**
     * Notify the library to immediately download OTA content for the specified device
     * <p>
     *
     * This method forces an immediate download of OTA updated
     * content for the identified device. This is independent of
     * and does not effect the regular OTA polling for the device.
     * It is however, subject to any confiugred rate limiting.
     *
     * Upon completion of the download, an OTA downloadContentResponse
     * callback is generated to the client specifying the result of
     * the download.
     *
     * Requires permission: INTERACT_OTA_LIBRARY
     *
     * @param deviceId Unique identifier of the device.
     * @param downloadPreference A client-indicating settings to pass to ota client for download
     **/

    public void downloadContent(
            DeviceId deviceId,
            DownloadPreference downloadPreference
    ) throws OtaException;
};
