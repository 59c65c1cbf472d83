/*
 * Forwards matching uevents to ModHotplugManager as protocol-ready notifications. Each event posts
 * a task on the given handler 5 ms later. That task builds the sysfs path from DEVPATH and passes
 * it to the registry with ACTION, this listener's protocol and, when useFirstDevice is set, the
 * first registered device.
 */
package com.motorola.modservice;

import android.os.Handler;

import com.motorola.fmwkwrapper.UEventObserverWrapper;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;

import java.util.List;

public class ModUEventListener extends UEventRefCounter {

    private ModHotplugManager deviceRegistry;
    private ModProtocol.Protocol protocol;
    private boolean useFirstDevice;

    public ModUEventListener(String matchString,
            ModHotplugManager deviceRegistry, ModProtocol.Protocol protocol, boolean useFirstDevice) {
        super(matchString);
        this.deviceRegistry = deviceRegistry;
        this.protocol = protocol;
        this.useFirstDevice = useFirstDevice;
    }

    @Override
    public void onUevent(final UEventObserverWrapper.UEventWrapper event, Handler handler) {
        ModDevice firstDevice = null;
        if (useFirstDevice) {
            // Reads the list under the registry's lock, so the first device is captured when the
            // event arrives, not when the posted task runs.
            synchronized (deviceRegistry) {
                List<ModDevice> devs = deviceRegistry.getDevices();
                if (devs.size() > 0) {
                    firstDevice = devs.get(0);
                }
            }
        }
        final ModDevice localVar = firstDevice;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                 String action = event.get("ACTION");
                 String devicePath = "/sys" + event.get("DEVPATH");
                 if (deviceRegistry != null) {
                     deviceRegistry.postProtocolReady(protocol, action, devicePath, localVar);
                 }
            }
        }, 5L);
    }
}
