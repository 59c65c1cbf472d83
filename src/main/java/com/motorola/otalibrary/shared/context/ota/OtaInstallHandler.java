/*
 * Install handler passed to OtaContextPlugin. installContent ignores the device, download and
 * content it receives and returns false on every call.
 */
package com.motorola.otalibrary.shared.context.ota;

import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DeviceId;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.shared.context.InstallHandler;

public class OtaInstallHandler extends InstallHandler {

    @Override
    public boolean installContent(DeviceId deviceId, DownloadInfo downloadInfo, ContentInfo contentInfo) {
        return false;
    }
}
