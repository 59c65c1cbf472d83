/*
 * Bridges a mod battery's sysfs nodes to a BatteryBinder by mapping small feature numbers to file
 * paths. Most paths come from a string array resource read once in the constructor. The
 * internal_send path is instead built from the device directory in each hotplug "add" event and
 * dropped on "remove". readValue and writeValue translate between those files and ints. When an
 * enabled connection exists, onConnected pushes a resource-defined set of default values through
 * writeValue.
 */
package com.motorola.modservice;

import android.content.Context;
import android.os.IInterface;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.mod.ModConnection;
import com.motorola.mod.ModDevice;
import com.motorola.mod.ModProtocol;
import com.motorola.mod.Utils;
import com.motorola.modservice.SysfsWriter;

import java.io.IOException;

public class BatteryHandler extends ModServiceClient {
    static final boolean debug = ModManagerService.adbInsecure;

    private String chargingPath;
    private Context context;
    private String capacityPath;
    private String currentPath;
    private String voltagePath;
    private String temperaturePath;
    private String healthPath;
    private String modePath;
    /**
     * Null until onModEvent sees "add"; feature 6 resolves to this path.
     */
    private String internalSendPath;

    @Override
    public IInterface createService(Object... params) {
        return createHandler(params);
    }

    public BatteryHandler(Context context) {
        super(ModProtocol.Protocol.BATTERY, context);

        // The resource array must hold at least seven entries, and their order fixes which feature
        // each path serves; entry 6 becomes the path for feature 7.
        String[] paths = context.getResources().getStringArray(R.array.eb_syspaths);
        chargingPath = paths[0];
        capacityPath = paths[1];
        currentPath = paths[2];
        voltagePath = paths[3];
        temperaturePath = paths[4];
        healthPath = paths[5];
        modePath = paths[6];

        this.context = context;
    }

    /**
     * Unknown feature numbers, including 8, fall through to null, which readValue and writeValue
     * treat as having no file.
     */
    private String getPath(int feature) {
        String path = null;
        switch (feature) {
            case 0:
                path = chargingPath;
                break;
            case 1:
                path = capacityPath;
                break;
            case 2:
                path = currentPath;
                break;
            case 3:
                path = voltagePath;
                break;
            case 4:
                path = temperaturePath;
                break;
            case 5:
                path = healthPath;
                break;
            case 6:
                path = internalSendPath;
                break;
            case 7:
                path = modePath;
                break;
        }
        return path;
    }

    int readValue(int feature) {
        String path = getPath(feature);
        if (!TextUtils.isEmpty(path)) {
            try {
                // The text is parsed as a long and narrowed to int, so only the low 32 bits
                // survive; a non-numeric reading is logged and falls through to the checks below.
                return (int) Long.parseLong(Utils.readFile(path));
            } catch (NumberFormatException e) {
                if (debug) {
                    Log.e("ModBatteryService", "Invalid content of " + path);
                }
            }
        }
        // internal send has no readable value
        if (feature == 6) {
            return 0;
        }
        // efficiency mode is kept in the shared preferences
        if (feature == 8) {
            // Feature 8 never has a sysfs path, so its value always comes from the boolean
            // efficiency_mode preference: true gives 1 and a missing key gives 0.
            String name = context.getPackageName() + "_preferences";
            boolean on = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS).
                                 getBoolean("efficiency_mode", false);
            if (debug) {
                Log.i("ModBatteryService", "Battery efficient mode: " + on);
            }
            return on ? 1 : 0;
        }
        // Integer.MIN_VALUE marks an unreadable feature, so callers must not treat it as a
        // measurement.
        return Integer.MIN_VALUE;
    }

    void writeValue(int feature, int value) {
        // Feature 6 is rejected before any path lookup, even when its path is set.
        if (feature == 6) {
            throw new IllegalArgumentException("Not supported");
        }
        String path = getPath(feature);
        if (!TextUtils.isEmpty(path)) {
            try {
                // Write failures are only logged, and the caller receives no signal.
                SysfsWriter.write(path, Integer.toString(value));
            } catch (IOException e) {
                if (debug) {
                    Log.e("ModBatteryService", "Failed to write " + path, e);
                }
            }
        }
    }

    public BatteryBinder createHandler(Object... params) {
        // params[0] must be a Context for the cast to succeed.
        return new BatteryBinder(this, (Context) params[0]);
    }

    @Override
    public void onConnected(ModDevice modDevice, ModConnection modConnection) {
        if (!hasEnabledConnection()) {
            if (debug) {
                Log.i("ModBatteryService", "Skippng defaults for battery, no active one");
            }
        } else {
            if (debug) {
                Log.i("ModBatteryService", "Setting defaults for " + modConnection);
            }

            // The defaults array must hold seven values. Because feature 6 cannot be written, the
            // seventh value, defaults[6], goes to feature 7, the mode path.
            int[] defaults = context.getResources().getIntArray(R.array.eb_defaults);
            writeValue(0, defaults[0]);
            writeValue(1, defaults[1]);
            writeValue(2, defaults[2]);
            writeValue(3, defaults[3]);
            writeValue(4, defaults[4]);
            writeValue(5, defaults[5]);
            writeValue(7, defaults[6]);
        }
    }

    @Override
    public void onModEvent(ModDevice modDevice, String action, String path) {
        if ("add".equals(action)) {
            // For a device path such as /x, the node becomes /x/internal_send.
            internalSendPath = path + "/" + "internal_send";
        } else if ("remove".equals(action)) {
            internalSendPath = null;
        }
    }
}
