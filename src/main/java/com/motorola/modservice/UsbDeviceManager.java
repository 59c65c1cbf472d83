/*
 * Turns USB attach and detach broadcasts into listener callbacks and opens each attached device as
 * an MTP device. registerListener adds the broadcast receiver when the first listener arrives.
 * unregisterListener or close removes it with the last one. All of this happens under the
 * listeners lock, so the receiver is never registered twice. Broadcasts go to a copy of the
 * listener list, so a listener may unregister from inside its own callback.
 */
package com.motorola.modservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.mtp.MtpDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches USB devices coming and going and opens them as MTP devices for its listeners. The
 * attach/detach receiver is registered only while a listener is.
 */
class UsbDeviceManager {

    interface UsbDeviceListener {
        void onMtpDeviceAdded(MtpDevice mtpDevice, UsbDevice usbDevice);

        void onMtpDeviceRemoved(MtpDevice mtpDevice, UsbDevice usbDevice);

        void onUsbDeviceAttached(UsbDevice usbDevice);
    }

    private Context context;
    private UsbManager usbManager;
    private final List<UsbDeviceListener> listeners = new ArrayList<>();

    /**
     * For an attach, each listener first hears onUsbDeviceAttached. Then, only if opening
     * succeeds, it hears onMtpDeviceAdded with an MtpDevice opened separately for that listener.
     * Every other action counts as a detach.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                return;
            }
            for (UsbDeviceListener listener : snapshot()) {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onUsbDeviceAttached(usbDevice);
                    MtpDevice mtpDevice = openMtpDevice(usbDevice);
                    if (mtpDevice != null) {
                        listener.onMtpDeviceAdded(mtpDevice, usbDevice);
                    }
                } else {
                    // The removed device is handed over as a new MtpDevice built from the
                    // UsbDevice and never opened here.
                    listener.onMtpDeviceRemoved(new MtpDevice(usbDevice), usbDevice);
                }
            }
        }
    };

    UsbDeviceManager(Context context) {
        this.context = context;
        usbManager = context.getSystemService(UsbManager.class);
    }

    /**
     * Returns the USB devices already attached; later ones are reported to the listener.
     */
    List<UsbDevice> registerListener(UsbDeviceListener listener) {
        synchronized (listeners) {
            if (listeners.isEmpty()) {
                IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                context.registerReceiver(usbReceiver, filter);
            }
            listeners.add(listener);
        }
        // The device list is read after the receiver is registered, so a device attached in
        // between is not missed, though it may show up both here and in a callback.
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    void unregisterListener(UsbDeviceListener listener) {
        synchronized (listeners) {
            if (listeners.remove(listener) && listeners.isEmpty()) {
                context.unregisterReceiver(usbReceiver);
            }
        }
    }

    /**
     * Returns the opened MTP device, or null when the device cannot be opened as one.
     */
    MtpDevice openMtpDevice(UsbDevice usbDevice) {
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        // A null connection ends the attempt early, with nothing yet to close.
        if (connection == null) {
            return null;
        }
        MtpDevice mtpDevice = new MtpDevice(usbDevice);
        if (!mtpDevice.open(connection)) {
            // The connection is closed here because no MtpDevice took it over.
            connection.close();
            return null;
        }
        return mtpDevice;
    }

    void close() {
        synchronized (listeners) {
            // The receiver is unregistered only when listeners exist, matching registerListener,
            // because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            if (!listeners.isEmpty()) {
                listeners.clear();
                context.unregisterReceiver(usbReceiver);
            }
        }
    }

    private List<UsbDeviceListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }
}
