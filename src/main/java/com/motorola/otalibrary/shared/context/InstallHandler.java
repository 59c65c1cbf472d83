/*
 * Base type for per-context installers; installContent takes a device id, download details and
 * content info and reports success as a boolean.
 */
package com.motorola.otalibrary.shared.context;

import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DeviceId;
import com.motorola.otalibrary.shared.DownloadInfo;

public abstract class InstallHandler {

    public abstract boolean installContent(DeviceId deviceId, DownloadInfo downloadInfo, ContentInfo contentInfo);

}
