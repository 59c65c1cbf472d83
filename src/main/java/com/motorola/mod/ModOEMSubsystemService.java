/*
 * Runs a mod's OEM subsystem requests one at a time on a single background thread. onStartCommand
 * queues each start intent, and handleRequest picks the flash, get or set hook from the
 * "subaction" extra, then sends a result intent that echoes the request's identifiers. Each start
 * id is stopped once its request has run, so the service can stop after the last one finishes.
 * During an update, fdList holds the "fdlist" binder, which both supplies the image descriptors
 * and accepts timeout extensions through setTimeout.
 */
package com.motorola.mod;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base of a service that updates, queries and sets an OEM subsystem of a mod. The mod service
 * starts it with action com.motorola.mod.action.OEM_SUBSYSTEM; each request is handled on a
 * worker thread and answered through the request's "receiver" PendingIntent.
 */
public abstract class ModOEMSubsystemService extends Service {
    private static final String TAG = "ModOEMSubsystemService";
    private static final String SUBACTION_UPDATE = "com.motorola.mod.action.OEM_SUBSYSTEM_UPDATE";
    private static final String SUBACTION_GET = "com.motorola.mod.action.OEM_SUBSYSTEM_GET ";
    private static final String SUBACTION_SET = "com.motorola.mod.action.OEM_SUBSYSTEM_SET ";
    /** Transactions of the update's "fdlist" binder. */
    private static final int TRANSACTION_GET_FDS = 1;
    private static final int TRANSACTION_SET_TIMEOUT = 2;

    /**
     * Created in onCreate and quit in onDestroy; its looper runs every request, so the hooks never
     * run concurrently with each other.
     */
    private HandlerThread thread;
    private Handler handler;
    /**
     * Volatile because the worker thread sets and clears it, while setTimeout, a public method,
     * may read it from another thread; it is null outside an update.
     */
    private volatile IBinder fdList;

    /**
     * Flashes the images; returns 0 or an errno value.
     */
    protected abstract int onOEMImages(int vid, int pid, UUID uid,
            List<ParcelFileDescriptor> images, List<Integer> imageSizes, ModManager mm);

    /**
     * The returned string is put in the reply's "code" extra, unlike the int codes of the other
     * two hooks.
     */
    protected abstract String getSubsystemProperty(int vid, int pid, UUID uid, String property,
            ModManager mm);

    /**
     * Returns 0 or an errno value.
     */
    protected abstract int setSubsystemProperty(int vid, int pid, UUID uid, String property,
            String value, ModManager mm);

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(TAG);
        thread.start();
        // Binding the handler to the worker's looper keeps the hooks off the main thread and runs
        // requests in the order they arrived.
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        // quitSafely still runs messages that are already due, then stops the looper; requests
        // posted after this point are dropped.
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null intent still reaches stopSelf below, so its start id is released.
                if (intent != null) {
                    handleRequest(intent);
                }
                stopSelf(startId);
            }
        });
        // If the process is killed, the service is not restarted and queued requests are not
        // redelivered.
        return START_NOT_STICKY;
    }

    /**
     * Gives the running update ms more milliseconds before the mod service times it out.
     */
    public void setTimeout(int ms) {
        // Copied to a local so that the null check and the transact use the same binder even if
        // the worker clears fdList in between.
        IBinder binder = fdList;
        if (binder == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The int is sent as a long on the wire.
            data.writeLong(ms);
            binder.transact(TRANSACTION_SET_TIMEOUT, data, reply, 0);
            // Rethrows any exception the far side wrote into the reply; only RemoteException is
            // caught here.
            reply.readException();
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to set the timeout", e);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private void handleRequest(Intent intent) {
        String subaction = intent.getStringExtra("subaction");
        // Missing ids read as -1, and they are echoed back unchanged so the receiver can match the
        // reply, together with "package" and "seq".
        int vid = intent.getIntExtra("vid", -1);
        int pid = intent.getIntExtra("pid", -1);
        ParcelUuid puid = intent.getParcelableExtra("uid");
        UUID uid = puid == null ? null : puid.getUuid();
        String property = intent.getStringExtra("property");
        Intent result = new Intent();
        result.putExtra("vid", vid);
        result.putExtra("pid", pid);
        result.putExtra("uid", puid);
        result.putExtra("package", intent.getStringExtra("package"));
        result.putExtra("seq", intent.getIntExtra("seq", -1));
        if (SUBACTION_UPDATE.equals(subaction)) {
            Bundle bundle = intent.getBundleExtra("fdlist");
            // Set before the images are read so that setTimeout works while onOEMImages is
            // running.
            fdList = bundle.getBinder("fdlist");
            List<ParcelFileDescriptor> images;
            try {
                images = readImages(fdList);
            } catch (RemoteException e) {
                // No reply: the mod service times the update out.
                Log.e(TAG, "Unable to get the images", e);
                return;
            }
            // "fsizes" yields null when the extra is absent; the ModManager comes from the binder
            // in the same "fdlist" bundle.
            result.putExtra("code", onOEMImages(vid, pid, uid, images,
                    intent.getIntegerArrayListExtra("fsizes"), modManager(bundle)));
            fdList = null;
        } else if (SUBACTION_GET.equals(subaction)) {
            result.putExtra("property", property);
            result.putExtra("code", getSubsystemProperty(vid, pid, uid, property,
                    modManager(intent.getBundleExtra("modmanager"))));
        } else if (SUBACTION_SET.equals(subaction)) {
            String value = intent.getStringExtra("value");
            result.putExtra("property", property);
            result.putExtra("value", value);
            result.putExtra("code", setSubsystemProperty(vid, pid, uid, property, value,
                    modManager(intent.getBundleExtra("modmanager"))));
        } else {
            // An unknown subaction sends no reply, but the start id is still stopped by the posted
            // runnable.
            return;
        }
        PendingIntent receiver = intent.getParcelableExtra("receiver");
        try {
            // Sent with code 0; the result intent's extras are filled into the receiver's intent.
            receiver.send(this, 0, result);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "Unable to report the result", e);
        }
    }

    private ModManager modManager(Bundle bundle) {
        // Expects the binder stored under the "modmanager" key of the given bundle.
        return new ModManager(this, IModManager.Stub.asInterface(bundle.getBinder("modmanager")));
    }

    /**
     * The reply holds the count, the descriptors, then the status.
     */
    private static List<ParcelFileDescriptor> readImages(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // A synchronous call (flags 0); the reply is complete when transact returns.
            binder.transact(TRANSACTION_GET_FDS, data, reply, 0);
            int count = reply.readInt();
            List<ParcelFileDescriptor> images = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                images.add(reply.readFileDescriptor());
            }
            // The status comes after the descriptors, so it is checked only after they are read;
            // for example, a count of 2 reads two descriptors, then the status.
            reply.readException();
            return images;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
