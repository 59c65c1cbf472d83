/*
 * Turns mod fault, recovery and attach/detach uevents into device events for the hotplug manager.
 * registerHandlers installs one handler per tracked pattern into the sniffer. On a match, the
 * handler waits 5 ms on the given Handler, reads MOD_EVENT and falls back to MOD_ERROR, then maps
 * the name to an event code and a connected flag before calling postDeviceEvent. Recovery failure,
 * recovery success and communication reset also call their own listener callback first.
 */
package com.motorola.modservice;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.fmwkwrapper.UEventObserverWrapper;

/**
 * UEvents handler for Mod events and errors.
 */
public class ModErrorUEventHandler extends UEventRefCounter {

    private static final boolean DEBUG = ModManagerService.adbInsecure;
    private ModHotplugManager listener;

    /**
     * Eight handlers share one listener; each pattern string is handed to UEventRefCounter as that
     * handler's regex.
     */
    static void registerHandlers(ModSniffer moduleSniffer, ModHotplugManager hps) {
        moduleSniffer.registerFilter(new ModErrorUEventHandler("MOD_ERROR=SHORT_DETECTED", hps));
        moduleSniffer.registerFilter(new ModErrorUEventHandler("MOD_ERROR=SHORT_RECOVERY_FAIL",
                hps));
        moduleSniffer.registerFilter(new ModErrorUEventHandler("MOD_ERROR=RECOVERY_FAILED",
                hps));
        moduleSniffer.registerFilter(new ModErrorUEventHandler("MOD_ERROR=RECOVERY_ATTEMPT",
                hps));
        moduleSniffer.registerFilter(new ModErrorUEventHandler("MOD_EVENT=RECOVERY_SUCCESS",
                hps));
        moduleSniffer.registerFilter(new ModErrorUEventHandler("MOD_ERROR=COMMUNICATION_RESET",
                hps));
        moduleSniffer.registerFilter(new ModErrorUEventHandler("MOD_EVENT=ATTACHED", hps));
        moduleSniffer.registerFilter(new ModErrorUEventHandler("MOD_EVENT=DETACHED", hps));
    }

    /**
     * Private, so handlers are created only by registerHandlers.
     */
    private ModErrorUEventHandler(String regex, ModHotplugManager lis) {
        super(regex);
        listener = lis;
    }

    /** {@inheritDoc}. Handles the event after a 5ms delay **/
    @Override
    public void onUevent(final UEventObserverWrapper.UEventWrapper event, Handler handler) {
        // delay 5ms
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int eventCode;
                // isConnected stays 1 for error and recovery names and becomes 0 for
                // attach/detach. The codes overlap: SHORT_DETECTED and ATTACHED are both 0, and
                // SHORT_RECOVERY_FAIL and DETACHED are both 1, so isConnected is what separates
                // them.
                int isConnected = 1;
                String evtName = event.get("MOD_EVENT");
                // When both keys are present, MOD_EVENT wins.
                if (TextUtils.isEmpty(evtName)) {
                    evtName = event.get("MOD_ERROR");
                }
               // An event with neither key posts nothing.
               if (!TextUtils.isEmpty(evtName)) {
                    switch (evtName) {
                        case "SHORT_DETECTED":
                            if (DEBUG) Log.w("ModErrorUEventHandler", "Short detected");
                            eventCode = 0;
                            break;
                        case "SHORT_RECOVERY_FAIL":
                            if (DEBUG) Log.w("ModErrorUEventHandler", "short recovery failed");
                            eventCode = 1;
                            break;
                        case "RECOVERY_FAILED":
                            if (DEBUG) Log.w("ModErrorUEventHandler", "recovery failed");
                            eventCode = 3;
                            // The dedicated callback runs before the generic postDeviceEvent
                            // below.
                            listener.onRecoveryFailure(event);
                            break;
                        case "RECOVERY_ATTEMPT":
                            if (DEBUG) Log.w("ModErrorUEventHandler", "recovery attempt");
                            eventCode = 2;
                            break;
                        case "RECOVERY_SUCCESS":
                            if (DEBUG) Log.w("ModErrorUEventHandler", "recovery success");
                            eventCode = 4;
                            listener.onRecoverySuccess(event);
                            break;
                        case "COMMUNICATION_RESET":
                            if (DEBUG) Log.w("ModErrorUEventHandler", "communication error");
                            eventCode = 5;
                            listener.onModCommReset(event);
                            break;
                        case "ATTACHED":
                            eventCode = 0;
                            if (DEBUG) Log.i("ModErrorUEventHandler", "Something attached");
                            isConnected = 0;
                            break;
                        case "DETACHED":
                            eventCode = 1;
                            if (DEBUG) Log.i("ModErrorUEventHandler", "Something detached");
                            isConnected = 0;
                            break;
                        default:
                            // Unhandled event, ignore it
                            if (DEBUG) Log.e("ModErrorUEventHandler", "Unknown event "+evtName);
                            // Returning skips postDeviceEvent, so unknown names reach the listener
                            // not at all.
                            return;
                    }
                    // For example, COMMUNICATION_RESET calls onModCommReset and then
                    // postDeviceEvent(1, 5), and DETACHED posts (0, 1).
                    listener.postDeviceEvent(isConnected, eventCode);
                }
            }
        }, 5);
    }
}
