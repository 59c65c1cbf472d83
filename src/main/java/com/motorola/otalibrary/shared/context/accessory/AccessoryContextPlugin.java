/*
 * Accessory plugin that ties the accessory content, device and extra info types to new accessory
 * version-check and install handlers, created for each plugin built.
 */
package com.motorola.otalibrary.shared.context.accessory;

import com.motorola.otalibrary.shared.context.ContextPlugin;

public class AccessoryContextPlugin extends ContextPlugin {

    public AccessoryContextPlugin() {
        super(AccessoryContentInfo.class, AccessoryDeviceInfo.class, AccessoryExtraInfo.class, new AccessoryVersionCheckHandler(),
                new AccessoryInstallHandler());
    }

}
