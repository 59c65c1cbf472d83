/*
 * Install handler for accessory content; installContent returns false for every device, download
 * and content it is given and uses none of them.
 */
package com.motorola.otalibrary.shared.context.accessory;

import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DeviceId;
import com.motorola.otalibrary.shared.DownloadInfo;
import com.motorola.otalibrary.shared.context.InstallHandler;

public class AccessoryInstallHandler extends InstallHandler {

    @Override
    public boolean installContent(final DeviceId deviceId, final DownloadInfo downloadInfo, final ContentInfo contentInfo) {
        return false;
    }

}
