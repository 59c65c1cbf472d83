/*
 * Turns display uevents into display and privacy broadcasts. Each matched event is handled on the
 * given Handler after 5 ms: the hotplug manager first gets a protocol-ready notice carrying the
 * event's sysfs path, and then the DISPLAY_EXT value becomes ON/OFF intents. The connected flag
 * outlives single events, so a later "remove" can still emit a disconnect and every event seen
 * while connected re-sends the stored privacy mode. Each display change goes out twice, once under
 * MOD_ACCESS_INFO and once as an internal intent under MOD_INTERNAL.
 */
package com.motorola.modservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.motorola.fmwkwrapper.UEventObserverWrapper;
import com.motorola.mod.ModProtocol;

/**
 * UEvent handler for mod display events
 */
class DisplayUEventHandler extends UEventRefCounter {

    /**
     * Copied from ModManagerService.adbInsecure once, when this class is initialised.
     */
    private static final boolean DEBUG = ModManagerService.adbInsecure;
    private Context context;
    private ModHotplugManager listener;
    private ModProtocol.Protocol protocol;
    /**
     * Set only by DISPLAY_EXT "connect" and cleared only by "disconnect"; a "remove" action does
     * not clear it.
     */
    private boolean connected;

    public DisplayUEventHandler(String regex, ModHotplugManager lis, ModProtocol.Protocol p, Context context) {
        super(regex);
        listener = lis;
        protocol = p;
        this.context = context;
    }

    /** {@inheritDoc}. Handles the event after a 5ms delay **/
    @Override
    public void onUevent(final UEventObserverWrapper.UEventWrapper event, Handler handler) {
        // delay 5ms
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String action = event.get("ACTION");
                // DEVPATH is relative to sysfs, so "/devices/x" becomes "/sys/devices/x".
                String path = "/sys" + event.get("DEVPATH");
                if (null != listener) {
                    // The protocol-ready notice goes out for every event, including those with no
                    // DISPLAY_EXT key.
                    listener.postProtocolReady(protocol, action, path, null);
                }
                handleDisplayEvent(event);
            }
        }, 5);
    }

    /**
     * Three independent steps run in order: apply DISPLAY_EXT, emit a disconnect for a remove
     * while connected, then re-send privacy while connected.
     */
    private void handleDisplayEvent(UEventObserverWrapper.UEventWrapper event) {
        String displayExt = event.get("DISPLAY_EXT");
        if (null != displayExt) {
            if (DEBUG) Log.d("ModDisplayService", "Display action: " + displayExt);
            // Any other DISPLAY_EXT value leaves connected unchanged and is still passed on, where
            // it produces no intent.
            if ("connect".equals(displayExt)) {
                connected = true;
            } else if ("disconnect".equals(displayExt)){
                connected = false;
            }
            sendDisplayBroadcast(displayExt);
        }

        String action = event.get("ACTION");
        // connected is not reset here, so the privacy re-send below still runs for this same
        // remove event.
        if ("remove".equals(action) && connected) {
            sendDisplayBroadcast("disconnect");
        }

        // Re-send the privacy mode while connected
        if (connected) {
            // With nothing stored, this default of 0 re-sends privacy OFF, while
            // ModDisplayFeature.getPrivacyMode defaults to 2.
            int privacyMode = getPrivacyMode();
            sendPrivacyBroadcast(privacyMode);
        }
    }

    /**
     * "connect" maps to ON, carrying the static powerMode and fpsNavEcBit from ModDisplayFeature,
     * and "disconnect" maps to OFF; any other value sends no public intent.
     */
    private void sendDisplayBroadcast(String displayExt) {

        Intent displayIntent = null;
        if ("connect".equals(displayExt)) {
            displayIntent = new Intent("com.motorola.mod.action.display.ON");
            displayIntent.putExtra("powerMode",
            ModDisplayFeature.powerMode);
            displayIntent.putExtra("fpsNavEcBit",
            ModDisplayFeature.fpsNavEcBit);
        } else if ("disconnect".equals(displayExt)){
            displayIntent = new Intent("com.motorola.mod.action.display.OFF");
        }
        if (displayIntent != null) {
            // Delivered to the current user, and only to receivers holding MOD_ACCESS_INFO.
            context.sendBroadcastAsUser(displayIntent,
                CurrentUserHandle.get(),
                "com.motorola.mod.permission.MOD_ACCESS_INFO");
            Log.d("ModDisplayService", "sending broadcast " + displayExt);
        }

        // Runs even when no public intent was built; it makes the same connect/disconnect choice
        // again.
        sendInternalBroadcast(displayExt);
    }

    private void sendInternalBroadcast(String displayExt){

        Intent displayInternalIntent = null;
        if ("connect".equals(displayExt)) {
            displayInternalIntent = new Intent("com.motorola.mod.action.display.ON_INTERNAL");
            displayInternalIntent.putExtra("powerMode",
                ModDisplayFeature.powerMode);
            displayInternalIntent.putExtra("fpsNavEcBit",
                ModDisplayFeature.fpsNavEcBit);
        } else if ("disconnect".equals(displayExt)){
            displayInternalIntent = new Intent("com.motorola.mod.action.display.OFF_INTERNAL");
        }
        if (displayInternalIntent != null) {
            context.sendBroadcastAsUser(displayInternalIntent,
                CurrentUserHandle.get(),
                "com.motorola.mod.permission.MOD_INTERNAL");
        }
    }

    private int getPrivacyMode(){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
            "PREF_MOD_DISPLAY_PRIVACY_MODE",
            0);
    }
    /**
     * State 2 broadcasts privacy ON and 0 broadcasts OFF; any other value, such as 1, sends
     * nothing.
     */
    private void sendPrivacyBroadcast(int state){
        Intent privacyIntent = null;
        switch (state){
            case 2:
                privacyIntent = new Intent("com.motorola.mod.action.privacy.ON");
                break;
            case 0:
                privacyIntent = new Intent("com.motorola.mod.action.privacy.OFF");
                break;
        }
        //send broadcast
        if (privacyIntent != null) {
            context.sendBroadcastAsUser(privacyIntent,
                CurrentUserHandle.get(),
                    "com.motorola.mod.permission.MOD_INTERNAL");
        }
    }
}
