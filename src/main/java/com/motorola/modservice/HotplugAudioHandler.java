/*
 * Mirrors a mod codec's audio routing into the platform audio stack whenever a uevent reports an
 * add or change. Each event is deferred onto the supplied Handler. The device's mods_codec_devices
 * sysfs text is then passed unchanged to AudioManager.setParameters and diffed against the
 * previous text, which raises or drops wired-device connections through WiredDeviceControl.
 * previousParams links these steps: it is the baseline for every diff and is cleared in onIdle.
 * Idle and deactivation both drive the masks back to zero, so every path that was previously
 * connected receives a disconnect.
 */
package com.motorola.modservice;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.fmwkwrapper.UEventObserverWrapper;
import com.motorola.mod.Utils;
import com.motorola.modservice.WiredDeviceControl;

public class HotplugAudioHandler extends UEventRefCounter {
    static final boolean debug = ModManagerService.adbInsecure;

    private AudioManager audioManager;
    private ModHotplugManager controller;
    /**
     * The last non-empty codec text applied; null before the first event and after onIdle.
     */
    private String previousParams;

    public HotplugAudioHandler(String power_supply_mod, ModHotplugManager controller,
                               Context context) {
        super(power_supply_mod);
        this.controller = controller;
        audioManager = context.getSystemService(AudioManager.class);
    }

    @Override
    public void onUevent(final UEventObserverWrapper.UEventWrapper event, Handler handler) {
        // The event is handled 5 ms later on the handler's thread rather than on the calling
        // thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleUEvent(event);
            }
        }, 5);
    }

    private void handleUEvent(UEventObserverWrapper.UEventWrapper event) {
        String action = event.get("ACTION");
        boolean add = "add".equals(action);
        boolean change = "change".equals(action);
        if (add || change) {
            // Checks are scheduled for every add or change event, even when the codec node later
            // turns out to be empty.
            controller.scheduleAllChecks();
            String params = Utils.readFile("/sys" + event.get("DEVPATH") + "/mods_codec_devices");
            if (!TextUtils.isEmpty(params)) {
                if (debug) {
                    Log.i("ModHotplugManager", "Setting audio parameters: " + params);
                }
                audioManager.setParameters(params);
                // applyParameters must run before previousParams is replaced, because it diffs the
                // new text against the stored one.
                applyParameters(params);
                previousParams = params;
            }
        }
    }

    private void applyParameters(String params) {
        // Starts at 1 and is lowered only in the bit 16 input case at the end.
        int on = 1;
        // Parses text such as "mods_codec_in_devices=2;mods_codec_out_devices=3". Other keys are
        // ignored, and a missing key leaves its mask at 0.
        String[] subParams = params.split(";");
        int in = 0;
        int out = 0;
        for (String subParam : subParams) {
            int eqIndex = subParam.indexOf('=');
            String key = subParam.substring(0, eqIndex);
            int value;
            try {
                value = Integer.parseInt(subParam.substring(eqIndex + 1));
            } catch (NumberFormatException e) {
                // malformed values keep the previous state
                continue;
            }
            if ("mods_codec_in_devices".equals(key)) {
                in = value;
            } else if ("mods_codec_out_devices".equals(key)) {
                out = value;
            }
        }
        // Input bit 2 is honoured only together with output bit 2. in &= -3 clears the value-2 bit
        // and keeps the rest, so in=2 with out=0 becomes in=0.
        if ((in & 2) != 0 && (out & 2) == 0) {
            Log.w("ModHotplugManager", "Ignoring mod headset input without headset output");
            in &= -3;
        }

        // The stored text is parsed the same way to rebuild the previous masks. With no stored
        // text both masks stay 0, so every set bit counts as newly connected.
        int oldIn = 0;
        int oldOut = 0;
        if (!TextUtils.isEmpty(previousParams)) {
            String[] oldSubParams = previousParams.split(";");
            for (String subParam : oldSubParams) {
                int eqIndex = subParam.indexOf('=');
                String key = subParam.substring(0, eqIndex);
                int value;
                try {
                    value = Integer.parseInt(subParam.substring(eqIndex + 1));
                } catch (NumberFormatException e) {
                    // malformed values keep the previous state
                    continue;
                }
                if ("mods_codec_in_devices".equals(key)) {
                    oldIn = value;
                } else if ("mods_codec_out_devices".equals(key)) {
                    oldOut = value;
                }
            }
        }
        // The old input mask gets the same bit 2 rule as the new one, so both sides of the diff
        // are normalised alike.
        if ((oldOut & 2) == 0) {
            oldIn &= -3;
        }
        // XOR marks bits that changed in either direction. For example, old in=0, out=2 and new
        // in=2, out=3 give inChanged=2 and outChanged=1, which connects the two headset codes and
        // the analog dock code.
        int inChanged = in ^ oldIn;
        int outChanged = out ^ oldOut;
        // An input bit 2 change takes priority: when it fires, the output bit 2 branch is skipped
        // even if that bit also changed, and both device codes in this branch get the same state.
        if ((inChanged & 2) != 0) {
            int connected = (in & 2) != 0 ? 1 : 0;
            WiredDeviceControl.setWiredConnection(audioManager, -2147483632, connected, "99", "h2w");
            WiredDeviceControl.setWiredConnection(audioManager, 4, connected, "99", "h2w");
            if (debug) {
                Log.i("ModHotplugManager", "Setting wired conn(headset) to " + connected);
            }
        } else if ((outChanged & 2) != 0) {
            int connected = (out & 2) != 0 ? 1 : 0;
            WiredDeviceControl.setWiredConnection(audioManager, 8, connected, "99", "h2w");
            if (debug) {
                Log.i("ModHotplugManager", "Setting wired conn(headphone) to " + connected);
            }
        }
        if ((outChanged & 1) != 0) {
            int connected = (out & 1) != 0 ? 1 : 0;
            WiredDeviceControl.setWiredConnection(audioManager, 2048, connected, "99", "h2w");
            Log.w("ModHotplugManager", "Setting wired conn(analog dock) to " + connected);
        }
        if ((outChanged & 4) != 0) {
            int connected = (out & 4) != 0 ? 1 : 0;
            WiredDeviceControl.setWiredConnection(audioManager, 131072, connected, "99", "h2w");
            if (debug) {
                Log.i("ModHotplugManager", "Setting wired conn(line) to " + connected);
            }
        }
        // on stays 1 when input bit 16 was just set and becomes 0 when it was just cleared.
        if ((inChanged & 16) != 0) {
            if ((in & 16) == 0) {
                on = 0;
            }
            WiredDeviceControl.setWiredConnection(audioManager, -2147475456, on, "99", "h2w");
            if (debug) {
                Log.i("ModHotplugManager", "Setting wired conn(fm) to " + on);
            }
        }
    }

    @Override
    protected void onIdle() {
        if (TextUtils.isEmpty(previousParams)) {
            if (debug) {
                Log.i("ModHotplugManager", "No old parameter is found");
            }
            resetAudioParameters();
        } else {
            String params = null;
            // Each stored key is kept with its value replaced by 0. For example,
            // "mods_codec_in_devices=2;mods_codec_out_devices=2" becomes
            // "mods_codec_in_devices=0;mods_codec_out_devices=0", so the diff reports a disconnect
            // for every bit that was set.
            for (String subparam : previousParams.split(";")) {
                int eqIndex = subparam.indexOf('=');
                if (params == null) {
                    params = subparam.substring(0, eqIndex + 1) + "0";
                } else {
                    params += ";" + subparam.substring(0, eqIndex + 1) + "0";
                }
            }
            if (params != null) {
                applyParameters(params);
                if (debug) {
                    Log.i("ModHotplugManager", "Setting audio parameters: " + params);
                }
                audioManager.setParameters(params);
            } else {
                resetAudioParameters();
            }
        }
        // Cleared last so that applyParameters above still saw the old state; the next event
        // starts from an empty baseline.
        previousParams = null;
    }

    private void resetAudioParameters() {
        String resetParams = "mods_codec_in_devices=0;mods_codec_out_devices=0";
        if (debug) {
            Log.i("ModHotplugManager", "Resetting audio parameters: " + resetParams);
        }
        // Applied before setParameters, so the zero masks are diffed against previousParams, which
        // this method leaves unchanged.
        applyParameters(resetParams);
        audioManager.setParameters(resetParams);
    }

    @Override
    protected boolean shouldDeactivate() {
        return true;
    }

    @Override
    protected void onDeactivate() {
        // The reference count is only logged; the reset runs whatever its value.
        int refCount = getRefCount();
        if (refCount > 0 && debug) {
            Log.i("ModHotplugManager", "Ref count is " + refCount);
        }
        resetAudioParameters();
    }
}
