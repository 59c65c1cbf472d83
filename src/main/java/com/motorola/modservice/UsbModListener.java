/*
 * Turns USB uevents into bundle events for the hotplug manager: when the external or main USB port
 * reports DISABLED while ATTACHED, it posts event code 2 naming the port and the USB type.
 */
package com.motorola.modservice;

import android.os.Bundle;
import android.os.Handler;

import com.motorola.fmwkwrapper.UEventObserverWrapper.UEventWrapper;

public class UsbModListener extends UEventRefCounter {
    private ModHotplugManager listener;

    private static final boolean DEBUG = ModManagerService.adbInsecure;

    UsbModListener(String filter, ModHotplugManager listener) {
        super(filter);
        this.listener = listener;
    }

    @Override
    public void onUevent(final UEventWrapper event, Handler handler) {
        // Handling is posted to the given handler, so it runs on that handler's looper rather than
        // inside the dispatching call.
        handler.post(new Runnable() { @Override public void run() { handleUsbEvent(event); } });
    }

    private void handleUsbEvent(UEventWrapper event) {
        // type 3 is reported for USB3.0, type 2 otherwise
        if ("DISABLED".equals(event.get("EXT_USB")) && "ATTACHED".equals(event.get("EXT_USB_STATE"))) {
            Bundle args = new Bundle();
            args.putInt("usb", 1);
            args.putInt("type", "USB3.0".equals(event.get("EXT_USB_PROTOCOL")) ?
                        3 : 2);
            listener.postBundleEvent(2, args);
        } else if ("DISABLED".equals(event.get("MAIN_USB")) && "ATTACHED".equals(event.get("MAIN_USB_STATE"))) {
            Bundle args = new Bundle();
            args.putInt("usb", 0);
            args.putInt("type", "USB3.0".equals(event.get("MAIN_USB_PROTOCOL")) ?
                        3 : 2);
            listener.postBundleEvent(2, args);
        }
  }
}
