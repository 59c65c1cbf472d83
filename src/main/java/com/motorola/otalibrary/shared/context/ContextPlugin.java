/*
 * Bundles, for one context, the concrete ContentInfo, DeviceInfo and ExtraInfo subclasses with the
 * version-check and install handlers that work on them. The constructor stores all five values and
 * the getters hand them back unchanged. There are no setters, so a plugin's bundle stays fixed
 * after construction. Subclasses such as AccessoryContextPlugin pass their own types to the
 * constructor.
 */
package com.motorola.otalibrary.shared.context;

import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.DeviceInfo;
import com.motorola.otalibrary.shared.ExtraInfo;

public class ContextPlugin {

    /**
     * Class tokens rather than instances, so callers get the type to create or cast content,
     * device and extra data as.
     */
    private Class<? extends ContentInfo> contentInfoClass;
    private Class<? extends DeviceInfo> deviceInfoClass;
    private Class<? extends ExtraInfo> extraInfoClass;
    private VersionCheckHandler versionCheckHandler;
    private InstallHandler installHandler;

    /**
     * No argument is checked, so a null passed here comes back from the matching getter.
     */
    public ContextPlugin(final Class<? extends ContentInfo> contentInfoClass, final Class<? extends DeviceInfo> deviceInfoClass,
            final Class<? extends ExtraInfo> extraInfoClass, final VersionCheckHandler versionCheckHandler,
            final InstallHandler installHandler) {
        this.contentInfoClass = contentInfoClass;
        this.deviceInfoClass = deviceInfoClass;
        this.extraInfoClass = extraInfoClass;
        this.versionCheckHandler = versionCheckHandler;
        this.installHandler = installHandler;
    }

    public Class<? extends ContentInfo> getContentInfoClass() {
        return this.contentInfoClass;
    }

    public Class<? extends DeviceInfo> getDeviceInfoClass() {
        return this.deviceInfoClass;
    }

    public Class<? extends ExtraInfo> getExtraInfoClass() {
        return this.extraInfoClass;
    }

    public VersionCheckHandler getVersionCheckHandler() {
        return this.versionCheckHandler;
    }

    public InstallHandler getInstallHandler() {
        return this.installHandler;
    }

}
