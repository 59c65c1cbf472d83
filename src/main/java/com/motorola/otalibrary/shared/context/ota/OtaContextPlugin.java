/*
 * Bundles the OTA content, device and extra-info classes with new version-check and install
 * handler instances and passes them to ContextPlugin.
 */
package com.motorola.otalibrary.shared.context.ota;

import com.motorola.otalibrary.shared.context.ContextPlugin;

public class OtaContextPlugin extends ContextPlugin {

    public OtaContextPlugin() {
        super(OtaContentInfo.class,
                OtaDeviceInfo.class,
                OtaExtraInfo.class,
                new OtaVersionCheckHandler(),
                new OtaInstallHandler());
    }

}
