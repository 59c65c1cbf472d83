/*
 * Turns kernel uevents that match a pattern into delegation add and remove requests on
 * ModHotplugManager. Each event is handled on the given Handler after 5 ms. Its sysfs path is
 * matched to a known mod device, either directly or through a delegation path, and interface
 * checks are scheduled for that device. When the path lies under the device's own sysfs path, an
 * add or remove is posted with a device path built according to mode: mode 0 uses a /dev node with
 * major and minor numbers, and mode 1 uses the sysfs path.
 */
package com.motorola.modservice;

import android.os.Handler;
import android.util.Log;

import com.motorola.fmwkwrapper.UEventObserverWrapper;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;

public class UEventHotplugHandler extends UEventRefCounter {

    static final boolean DEBUG = ModManagerService.adbInsecure;
    private ModHotplugManager hotplugManager;
    private ModProtocol.Protocol protocol;
    /**
     * Values other than 0 and 1 leave devPath null while major and minor stay 0.
     */
    private int mode;

    public UEventHotplugHandler(String match, ModHotplugManager hotplugManager,
            ModProtocol.Protocol protocol, int mode) {
        super(match);
        this.hotplugManager = hotplugManager;
        this.protocol = protocol;
        this.mode = mode;
    }

    @Override
    public void onUevent(final UEventObserverWrapper.UEventWrapper event, final Handler handler) {
        // Handle the event on the handler after a short delay
        handler.postDelayed(new Runnable() {
            public void run() {
                String action = event.get("ACTION");
                // DEVPATH is relative to sysfs, so a DEVPATH of /devices/x becomes /sys/devices/x.
                String sysPath = "/sys" + event.get("DEVPATH");
                ModHotplugManager hpm = hotplugManager;
                // A null manager drops the event before any lookup.
                if (hpm == null) {
                    return;
                }
                boolean isAdd = "add".equals(action);
                boolean isRemove = "remove".equals(action);

                ModDevice device = hpm.findDeviceBySysPath(sysPath);
                if (device == null) {
                    device = hpm.findDeviceByDelegationPath(sysPath);
                }
                if (device == null) {
                    if (DEBUG) Log.e("ModHotplugManager", "cannot find parent device for " + sysPath);
                    return;
                }
                // Interface checks are scheduled for every action, including ones other than add
                // and remove, and even when the prefix test below fails.
                hpm.scheduleInterfaceChecks(device);

                // A device found only through its delegation path goes no further unless sysPath
                // also starts with the device's own sysfs path.
                if (sysPath.startsWith(device.getSysPath())) {
                    String devPath = null;
                    int major = 0;
                    int minor = 0;
                    if (mode == 0) {
                        devPath = "/dev/" + event.get("DEVNAME");
                        try {
                            String majorStr = event.get("MAJOR");
                            if (majorStr == null) {
                               // A missing MAJOR or MINOR drops the event. A malformed number
                               // instead leaves that value at 0 and still posts; Integer.decode
                               // also accepts forms such as 0x1f.
                               return;
                            }
                            major = Integer.decode(majorStr);

                            String minorStr = event.get("MINOR");
                            if (minorStr == null) {
                               return;
                            }
                            minor = Integer.decode(minorStr);
                        } catch (NumberFormatException e) {
                            // malformed major/minor number
                        }
                    } else if (mode == 1) {
                        devPath = sysPath;
                    }
                    if (isAdd) {
                        // An action other than add or remove posts nothing.
                        hpm.postDelegationAdd(sysPath, devPath, major, minor, handler, protocol);
                    } else if (isRemove){
                        hpm.postDelegationRemove(sysPath, devPath, major, minor, handler, protocol);
                    }
                }
            }
        }, 5);
    }

}
