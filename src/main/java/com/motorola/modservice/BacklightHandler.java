/*
 * Exposes a mod light's brightness through a sysfs node whose directory arrives in mod hotplug
 * events. onModEvent records the directory on "add" and clears it on "remove". getLightPath
 * appends the brightness file name to that directory, and readBrightness and writeBrightness use
 * the resulting path with Utils.readFile and SysfsWriter. The byte accessors convert between a
 * signed Java byte and the unsigned decimal text the node holds, and createService hands callers a
 * BacklightBinder built over this handler.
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

public class BacklightHandler extends ModServiceClient {
    /**
     * Set only by onModEvent and null until an "add" event arrives; every light path is built from
     * it.
     */
    private String sysPath;

    static final boolean debug = ModManagerService.adbInsecure;

    private final int mode;

    @Override
    public IInterface createService(Object... params) {
        return createHandler(params);
    }

    public BacklightHandler(Context context) {
        super(ModProtocol.Protocol.LIGHTS, context);

        mode = 0;
    }

    boolean isFeatureOn(int feature) {
        throw new UnsupportedOperationException("Unimplemented!");
    }

    int getStatus() {
        throw new UnsupportedOperationException("Unimplemented!");
    }

    boolean setBrightnessByte(byte converted) {
        // Masking with 0xFF turns the signed byte into 0 to 255, so a byte of -1 is written as
        // "255" rather than "-1".
        String level = String.valueOf(new Byte(converted).intValue() & 0xFF);
        return level != null ? writeBrightness(level) : false;
    }

    byte getBrightnessByte() {
        String level = readBrightness();
        // Only the low eight bits of the parsed number are kept, so "255" comes back as byte -1
        // and "256" as 0; a null reading yields 0.
        return level != null ? (byte) (Integer.parseInt(level) & 0xFF) : (byte) 0;
    }

    public BacklightBinder createHandler(Object... params) {
        // params[0] must be a Context: any other first argument fails the cast, and an empty array
        // throws.
        return new BacklightBinder(this, (Context) params[0]);
    }

    @Override
    public void onConnected(ModDevice modDevice, ModConnection modConnection) {
        if (!hasEnabledConnection()) {
            if (debug) {
                Log.i("ModBacklightService", "Skippng defaults for lights, no active one");
            }
        } else {
            if (debug) {
                Log.i("ModBacklightService", "Setting defaults for " + modConnection);
            }
        }
    }

    @Override
    public void onModEvent(ModDevice modDevice, String action, String path) {
        if (debug) {
            Log.d("ModBacklightService", "backlight syspath: " + path);
        }
        if ("add".equals(action)) {
            sysPath = path;
        } else if ("remove".equals(action)) {
            sysPath = null;
        }
    }

    private String readBrightness() {
        // Feature 0 is the only id getLightPath resolves; an empty path skips the read, and null
        // is returned.
        String path = getLightPath(0);
        if (!TextUtils.isEmpty(path)) {
            try {
                return Utils.readFile(path);
            } catch (NumberFormatException e) {
                if (debug) {
                    Log.e("ModBacklightService", "Invalid content of " + path);
                }
            }
        }
        return null;
    }

    boolean writeBrightness(String value) {
        String path = getLightPath(0);
        if (!TextUtils.isEmpty(path)) {
            try {
                // Only an IOException from the write produces false; when the path is empty the
                // write is skipped and the method returns true.
                SysfsWriter.write(path, value);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    String getLightPath(int featureId) {
        StringBuilder sb = new StringBuilder();
        String str = null;

        // Any feature id other than 0 leaves str null, so readers and writers get no path.
        sb.append(sysPath);
        switch (featureId) {
            // brightness of the light
            case 0:
                sb.append("/brightness");
                if (debug) {
                    Log.d("ModBacklightService", "Feature light syspath:" + sb.toString());
                }
                str = sb.toString();
                break;
        }

        return str;
    }
}
