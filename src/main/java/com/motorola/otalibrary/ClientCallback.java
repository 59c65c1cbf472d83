package com.motorola.otalibrary;

import com.motorola.otalibrary.shared.CheckResponse;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DeviceId;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.shared.UpdateFailureInfo;

import javax.annotation.Nullable;

/**
 * This interface defines the callback methods for clients of the
 * OTA-library. This object implementing this interface is provided
 * in the call to the ClientApi init method.
 *
 * If the object does not implement a method it can be defined as
 * a no-op. Defining a specientific method is not a permission
 * requirement.
 *
 **/
public interface ClientCallback {
    /**
     * Returns the result of a device check. This
     * callback is a result of calling checkForNewContent.
     * <p>
     *
     * @param deviceId The device for which the check was requested
     *
     * @param checkResponse The result of the update check.
     **/
    void checkContentResponse( DeviceId deviceId,
                               CheckResponse checkResponse
    );

    /**
     * Returns the result of an update request for a device. This
     * callback is a result of calling downloadContent.
     * <p>
     *
     * @param deviceId The device for which the update was requested
     *
     * @param downloadInfo Information about the status of the requested download.
     *
     * @param contentInfo Optional (null is unspecified) information
     *                    about the downloaded content (if any)
     **/
    void downloadContentResponse( DeviceId deviceId,
                                  DownloadInfo downloadInfo,
                                  @Nullable ContentInfo contentInfo);

    /**
     * Returns the current status of an OTA content established
     * for the device.
     * <p>
     *
     * @param deviceId The device for which the status was provided
     *
     * @param contentInfo The current status of the device.
     *
     **/
    void contentInfoUpdated( DeviceId deviceId,
                             ContentInfo contentInfo);

    /**
     * Asynchronous indication that content update failed.
     * <p>
     * Informs the client if a requested download failed to complete.
     *
     * @param deviceId The device for which the status was provided
     *
     * @param updateFailureInfo The reason for the failure.
     *
     * @param contentInfo Optional (null is unspecified) information
     *                    about the downloaded content (if any)
     *
     **/
    void contentUpdateFailed( DeviceId deviceId,
                              UpdateFailureInfo updateFailureInfo,
                              ContentInfo contentInfo
    );

};
