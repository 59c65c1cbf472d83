/*
 * Forwards firmware-update and property get/set requests for an attached device to an external
 * service found by intent resolution, and tracks each one under a sequence number until its answer
 * arrives. Each start method resolves a service with findOemService, fills an intent with the
 * device ids, a PendingIntent aimed at ModManagerService and a seq from registerRequest, then
 * starts that service. Answers enter through onOemResponse, onOemStringResponse and
 * onOemSetResponse, which remove the matching PendingRequest with takeRequest and pass the result
 * to its ModStateCallback. Updates also hand image descriptors over through an FdListBinder and
 * post a TimeoutTask that reports ETIMEDOUT unless an answer comes first. The request list and the
 * binder's descriptor list are guarded by this manager's monitor.
 */
package com.motorola.modservice;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.mod.ModDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class OemSubsystemManager {
    /**
     * Set once when the class loads from ModManagerService.adbInsecure; it is only read to decide
     * whether to log.
     */
    private static final boolean debug = ModManagerService.adbInsecure;
    private Context context;
    private Handler handler;
    /**
     * Outstanding requests in registration order, guarded by synchronized (this); entries leave
     * only through takeRequest or cancelAll.
     */
    private ArrayList<PendingRequest> requests;
    /**
     * Next seq to hand out: it starts at 0 and grows by one per registerRequest, so the first
     * request gets 0, the second 1.
     */
    private int sequence;

    /**
     * One outstanding request. data holds the TimeoutTask for an update and is null for get/set;
     * action is the subaction string that hasUpdatePending looks for.
     */
    private class PendingRequest {
        ModStateCallback callback;
        Object data;
        String action;
        int seq;
    }

    /**
     * Put into the update intent's bundle under "fdlist". The OEM service calls transaction 1 to
     * receive the image descriptors and transaction 2 to change the timeout. seq stays -1 until
     * TimeoutTask.setSeq runs, and no registered request ever has seq -1.
     */
    private class FdListBinder extends Binder {
        private Context context;
        private List<ParcelFileDescriptor> fds;
        private ModDevice device;
        int seq;

        FdListBinder(List<ParcelFileDescriptor> fdlist, Context _context, ModDevice _device) {
            fds = fdlist;
            context = _context;
            device = _device;
            seq = -1;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Reply layout for code 1 is an int count, then that many descriptors, then the
            // no-exception marker.
            switch (code) {
                case 1:
                    // Hand the image file descriptors over to the OEM service, once
                    synchronized (OemSubsystemManager.this) {
                        if (fds != null) {
                            reply.writeInt(fds.size());
                            for (ParcelFileDescriptor fd : fds) {
                                reply.writeFileDescriptor(fd.getFileDescriptor());
                                try {
                                    // The local copy is closed as soon as it has been written into
                                    // the reply.
                                    fd.close();
                                } catch (IOException e) {
                                }
                            }
                            // Clearing the list makes a repeat call reply with count 0 and turns
                            // closeFds into a no-op. Example: a first call with two images writes
                            // 2 and two descriptors; a second call writes only 0.
                            fds = null;
                        } else {
                            reply.writeInt(0);
                        }
                    }
                    reply.writeNoException();
                    return true;
                case 2:
                    // Cancel the pending timeout and, for a positive value, schedule a new one
                    long timeout = data.readLong();
                    // Peek rather than take, so the request stays registered and the later
                    // response or timeout can still find and remove it.
                    PendingRequest request = OemSubsystemManager.this.peekRequest(seq);
                    if (request != null) {
                        String msg = null;
                        synchronized (OemSubsystemManager.this) {
                            // Only an update request carries data, so this path does nothing once
                            // the request has already been answered and removed.
                            if (request.data != null) {
                                TimeoutTask task = (TimeoutTask) request.data;
                                OemSubsystemManager.this.handler.removeCallbacks(task);
                                if (OemSubsystemManager.debug) {
                                    msg = "Cancel current timeout task";
                                }
                                // A positive value restarts the countdown from now, e.g. 30000
                                // fires 30000 ms later. Zero or a negative value only cancels,
                                // leaving the request open until a response or cancelAll.
                                if (timeout > 0) {
                                    OemSubsystemManager.this.handler.postDelayed(task, timeout);
                                    if (OemSubsystemManager.debug) {
                                        msg = msg + ", and sheduling new one with timeout " + timeout;
                                    }
                                }
                            }
                        }
                        // The message is built under the lock but logged after leaving it.
                        if (OemSubsystemManager.debug && msg != null) {
                            Log.i("ModOEMSubsystemManager", msg);
                        }
                    }
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Called from TimeoutTask.cancelTimeout to close any descriptors the OEM service never
         * collected through code 1.
         */
        void closeFds() {
            synchronized (OemSubsystemManager.this) {
                if (fds != null) {
                    for (ParcelFileDescriptor fd : fds) {
                        try {
                            fd.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Posted on the handler for one update. It copies the device's ids when constructed, so the
     * timeout report uses the values current at request time.
     */
    private class TimeoutTask implements Runnable {
        private Context context;
        private FdListBinder fdListBinder;
        private String packageName;
        private int productId;
        private int seq;
        private UUID uniqueId;
        private int vendorId;

        TimeoutTask(Context _context, ModDevice _device, FdListBinder binder) {
            this.context = _context;
            this.vendorId = _device.getVendorId();
            this.productId = _device.getProductId();
            this.uniqueId = _device.getUniqueId();
            this.packageName = _device.getPackage();
            this.fdListBinder = binder;
        }

        @Override
        public void run() {
            // Goes through the normal response path. If the request was still registered, the
            // callback gets ETIMEDOUT and cancelTimeout closes unsent descriptors. If it was
            // already answered, takeRequest returns null and the report is only logged.
            OemSubsystemManager.this.onOemResponse(this.context, this.seq, this.vendorId, this.productId, this.uniqueId, this.packageName, OsConstants.ETIMEDOUT);
        }

        /**
         * Closes descriptors still held by the binder and removes any pending post of this task.
         * It is reached from onOemResponse and cancelAll.
         */
        public void cancelTimeout() {
            if (this.fdListBinder != null) {
                this.fdListBinder.closeFds();
            }
            if (OemSubsystemManager.debug) {
                Log.i("ModOEMSubsystemManager", "Cancel current timeout on destroy");
            }
            OemSubsystemManager.this.handler.removeCallbacks(this);
        }

        /**
         * Must run after registerRequest and before the intent is sent. Otherwise run() and the
         * binder's code 2 would use a seq that matches no request.
         */
        void setSeq(int _seq) {
            this.seq = _seq;
            if (this.fdListBinder != null) {
                this.fdListBinder.seq = _seq;
            }
        }
    }

    OemSubsystemManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.requests = new ArrayList();
    }

    /**
     * Drops every outstanding request without calling its callback. Update requests also get their
     * timeout removed and their descriptors closed. A later answer for any dropped seq is treated
     * as unknown.
     */
    void cancelAll() {
        synchronized (this) {
            Iterator<PendingRequest> it = this.requests.iterator();
            while (it.hasNext()) {
                PendingRequest request = (PendingRequest) it.next();
                if (request.data != null && (request.data instanceof TimeoutTask)) {
                    ((TimeoutTask) request.data).cancelTimeout();
                }
                it.remove();
            }
        }
    }

    /**
     * Returns 0 once the service is started and ENOTSUP when none resolves. The request is
     * registered and its seq set before startService, and the timeout is posted after it, so an
     * early answer already finds its request.
     */
    int startFirmwareUpdate(int vendorId, int productId, UUID uniqueId, IBinder binder, ArrayList<ParcelFileDescriptor> fdlist, ArrayList<Integer> fdsize, ModDevice device, String packageName, Context context, ModStateCallback callback) {
        String STATUS_COMMAND = "com.motorola.mod.action.OEM_SUBSYSTEM";
        Intent intent = new Intent(STATUS_COMMAND, Uri.parse("mod_oem_image://" + vendorId));
        ServiceInfo foundInfo = findOemService(vendorId, productId, context, intent, packageName);
        if (foundInfo != null) {
            if (debug) {
                Log.i("ModOEMSubsystemManager", "using the OEM service from: " + foundInfo.packageName);
            }
            intent.setComponent(new ComponentName(foundInfo.packageName, foundInfo.name));
            String UPDATE_COMMAND = "com.motorola.mod.action.OEM_SUBSYSTEM_UPDATE";
            intent.putExtra("subaction", UPDATE_COMMAND);
            String finishAction = "com.motorola.modservice.OFW";
            // The finish intent names ModManagerService explicitly and carries the device ids so
            // the completion can be matched to the device.
            Intent finishIntent = new Intent(finishAction);
            finishIntent.putExtra("vid", vendorId);
            finishIntent.putExtra("pid", productId);
            finishIntent.putExtra("uid", new ParcelUuid(uniqueId));
            finishIntent.setClass(context, ModManagerService.class);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching this request code and
            // intent, so only the latest update's receiver stays valid.
            PendingIntent finishResult = PendingIntent.getService(context, 0, finishIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            intent.putExtra("vid", vendorId);
            intent.putExtra("pid", productId);
            intent.putExtra("uid", new ParcelUuid(uniqueId));
            intent.putExtra("package", packageName);
            Bundle bundle = new Bundle();
            // The descriptor list now belongs to this binder, which closes it on handover or on
            // cancelTimeout.
            FdListBinder fdListBinder = new FdListBinder(fdlist, context, device);
            bundle.putBinder("fdlist", fdListBinder);
            bundle.putBinder("modmanager", binder);
            intent.putExtra("fdlist", bundle);
            intent.putIntegerArrayListExtra("fsizes", fdsize);
            intent.putExtra("receiver", finishResult);
            // The task shares the binder so that a timeout or an answer can close descriptors that
            // were never collected.
            TimeoutTask timeoutTask = new TimeoutTask(context, device, fdListBinder);
            int seq = registerRequest(UPDATE_COMMAND, callback, timeoutTask);
            timeoutTask.setSeq(seq);
            intent.putExtra("seq", seq);
            context.startService(intent);
            // postDelayed takes milliseconds, so the resource value is read as milliseconds and
            // doubled, e.g. 60000 gives a 120000 ms timeout.
            long timeout = context.getResources().getInteger(R.integer.gb_firmware_update_timeout) * 2;
            if (debug) {
                Log.i("ModOEMSubsystemManager", "Scheduling a timeout " + timeout);
            }
            this.handler.postDelayed(timeoutTask, timeout);
            return 0;
        }
        if (debug) {
            Log.w("ModOEMSubsystemManager", "Can't find the OEM service");
        }
        return OsConstants.ENOTSUP;
    }

    /**
     * Returns 0 once the service is started, or EINVAL if none resolves. No timeout is posted, so
     * the request stays registered until onOemStringResponse or cancelAll removes it.
     */
    int getOemProperty(int vendorId, int productId, UUID uuid, IBinder binder, String packageName, Context context, String name, ModStateCallback callback) {
        String STATUS_COMMAND = "com.motorola.mod.action.OEM_SUBSYSTEM";
        Intent intent = new Intent(STATUS_COMMAND, Uri.parse("mod_oem_image://" + vendorId));
        ServiceInfo foundInfo = findOemService(vendorId, productId, context, intent, packageName);
        if (foundInfo != null) {
            if (debug) {
                Log.i("ModOEMSubsystemManager", "using the OEM service from: " + foundInfo.packageName);
            }
            intent.setComponent(new ComponentName(foundInfo.packageName, foundInfo.name));
            String GET_COMMAND = "com.motorola.mod.action.OEM_SUBSYSTEM_GET ";
            intent.putExtra("subaction", GET_COMMAND);
            String finishAction = "com.motorola.modservice.OGET";
            Intent finishIntent = new Intent(finishAction);
            finishIntent.setClass(context, ModManagerService.class);
            // The receiver intent here has no device extras. FLAG_UPDATE_CURRENT keeps reusing one
            // PendingIntent for every get request.
            PendingIntent finishResult = PendingIntent.getService(context, 0, finishIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            intent.putExtra("vid", vendorId);
            intent.putExtra("pid", productId);
            intent.putExtra("uid", new ParcelUuid(uuid));
            intent.putExtra("package", packageName);
            intent.putExtra("property", name);
            Bundle bundle = new Bundle();
            bundle.putBinder("modmanager", binder);
            // Here the manager binder travels in a bundle under "modmanager", while an update
            // places it in the "fdlist" bundle.
            intent.putExtra("modmanager", bundle);
            intent.putExtra("receiver", finishResult);
            // The seq passed here is the only link between the eventual onOemStringResponse and
            // this callback.
            intent.putExtra("seq", registerRequest(GET_COMMAND, callback, null));
            context.startService(intent);
            return 0;
        }
        if (debug) {
            Log.w("ModOEMSubsystemManager", "Can't find the OEM service");
        }
        return OsConstants.EINVAL;
    }

    /**
     * Same flow as getOemProperty, plus a value extra. The result comes back through
     * onOemSetResponse, and there is no timeout.
     */
    int setOemProperty(int vendorId, int productId, UUID uuid, IBinder binder, String packageName, Context context, String name, String value, ModStateCallback callback) {
        String STATUS_COMMAND = "com.motorola.mod.action.OEM_SUBSYSTEM";
        Intent intent = new Intent(STATUS_COMMAND, Uri.parse("mod_oem_image://" + vendorId));
        ServiceInfo foundInfo = findOemService(vendorId, productId, context, intent, packageName);
        if (foundInfo != null) {
            if (debug) {
                Log.i("ModOEMSubsystemManager", "using the OEM service from: " + foundInfo.packageName);
            }
            intent.setComponent(new ComponentName(foundInfo.packageName, foundInfo.name));
            String SET_COMMAND = "com.motorola.mod.action.OEM_SUBSYSTEM_SET ";
            intent.putExtra("subaction", SET_COMMAND);
            String finishAction = "com.motorola.modservice.OSET";
            Intent finishIntent = new Intent(finishAction);
            finishIntent.setClass(context, ModManagerService.class);
            PendingIntent finishResult = PendingIntent.getService(context, 0, finishIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            intent.putExtra("vid", vendorId);
            intent.putExtra("pid", productId);
            intent.putExtra("uid", new ParcelUuid(uuid));
            intent.putExtra("package", packageName);
            intent.putExtra("property", name);
            intent.putExtra("value", value);
            Bundle bundle = new Bundle();
            bundle.putBinder("modmanager", binder);
            intent.putExtra("modmanager", bundle);
            intent.putExtra("receiver", finishResult);
            intent.putExtra("seq", registerRequest(SET_COMMAND, callback, null));
            context.startService(intent);
            return 0;
        }
        if (debug) {
            Log.w("ModOEMSubsystemManager", "Can't find the OEM service");
        }
        return OsConstants.EINVAL;
    }

    /**
     * With no device package, only a service in our own package is accepted. Otherwise the first
     * service from the device's package wins, falling back to the last one seen from ours.
     * Example: [ours, device] gives device, [ours] gives ours, and [other] gives null.
     */
    ServiceInfo findOemService(int vid, int pid, Context context, Intent intent, String packageName) {
        ServiceInfo serviceInfo = null;
        // A null or empty query result falls through to the final warning and returns null.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services != null) {
            if (services.size() != 0) {
                String myPackageName = context.getPackageName();
                if (TextUtils.isEmpty(packageName)) {
                    Log.w("ModOEMSubsystemManager", "No package name is associated with the device");
                    ResolveInfo ourService = null;
                    for (ResolveInfo service : services) {
                        if (service.serviceInfo != null && TextUtils.equals(service.serviceInfo.packageName, myPackageName)) {
                            ourService = service;
                            break;
                        }
                    }
                    if (ourService == null) {
                        if (debug) {
                            Log.w("ModOEMSubsystemManager", "Can't find the OEM service");
                        }
                        return serviceInfo;
                    } else {
                        return ourService.serviceInfo;
                    }
                } else {
                    // Prefer the device's own package, fall back to ours
                    ServiceInfo preferredPkg = null;
                    ServiceInfo ourPkg = null;
                    for (ResolveInfo service2 : services) {
                        if (service2.serviceInfo != null) {
                            if (TextUtils.equals(packageName, service2.serviceInfo.packageName)) {
                                preferredPkg = service2.serviceInfo;
                                break;
                            } else if (TextUtils.equals(myPackageName, service2.serviceInfo.packageName)) {
                                ourPkg = service2.serviceInfo;
                            }
                        }
                    }
                    if (preferredPkg != null) {
                        return preferredPkg;
                    }
                    return ourPkg;
                }
            }
        }
        Log.w("ModOEMSubsystemManager", "Can't find the OEM service");
        return serviceInfo;
    }

    /**
     * Handles both update completion and timeout. The callback runs before cancelTimeout, and an
     * unknown or already-taken seq is only logged.
     */
    void onOemResponse(Context context, int seq, int vendorId, int productId, UUID uniqueId, String packageName, int error) {
        PendingRequest request = takeRequest(seq);
        if (request != null) {
            if (request.callback != null) {
                request.callback.reportEvent(vendorId, productId, uniqueId, packageName, error);
            }
            if (request.data != null && (request.data instanceof TimeoutTask)) {
                ((TimeoutTask) request.data).cancelTimeout();
            }
        } else if (debug) {
            Log.w("ModOEMSubsystemManager", "Unknown OEM response: " + seq + ", " + vendorId + ", " + productId + ", " + uniqueId + ", " + packageName + ", " + error);
        }
    }

    /**
     * Delivers a property read. Get requests carry no TimeoutTask, so taking the request is the
     * only cleanup needed.
     */
    void onOemStringResponse(Context context, int seq, int vendorId, int productId, UUID uniqueId, String packageName, String name, String value) {
        PendingRequest request = takeRequest(seq);
        if (request == null) {
            if (debug) {
                Log.w("ModOEMSubsystemManager", "Unknown OEM response: " + seq + ", " + vendorId + ", " + productId + ", " + uniqueId + ", " + packageName + ", " + name + ", " + value);
            }
            return;
        }
        if (debug) {
            if ("version".equals(name)) {
                Log.i("ModOEMSubsystemManager", "(" + vendorId + "," + productId + "," + uniqueId + ") OEM version: " + value);
            } else if ("status".equals(name)) {
                Log.i("ModOEMSubsystemManager", "(" + vendorId + "," + productId + "," + uniqueId + ") OEM status: " + value);
            }
        }
        if (request.callback != null) {
            request.callback.reportInfo(vendorId, productId, uniqueId, packageName, name, value);
        }
    }

    /**
     * Delivers a property write result with its name, value and result code. As with gets,
     * removing the request is the only cleanup.
     */
    void onOemSetResponse(Context context, int seq, int vendorId, int productId, UUID uniqueId, String packageName, String name, String value, int result) {
        PendingRequest request = takeRequest(seq);
        if (request == null) {
            if (debug) {
                Log.w("ModOEMSubsystemManager", "Unknown OEM response: " + seq + ", " + vendorId + ", " + productId + ", " + uniqueId + ", " + packageName + ", " + name + ", " + result);
            }
            return;
        }
        if (debug) {
            if ("status".equals(name)) {
                Log.i("ModOEMSubsystemManager", "(" + vendorId + "," + productId + "," + uniqueId + ") OEM set status: " + value + ", result: " + result);
            }
        }
        if (request.callback != null) {
            request.callback.reportDetails(vendorId, productId, uniqueId, packageName, name, value, result);
        }
    }

    /**
     * Fields are filled outside the lock. The seq is assigned and the request added under it, so
     * concurrent callers always get distinct seqs.
     */
    private int registerRequest(String action, ModStateCallback callback, Object data) {
        PendingRequest request = new PendingRequest();
        request.action = action;
        request.callback = callback;
        request.data = data;
        synchronized (this) {
            request.seq = this.sequence;
            this.sequence++;
            this.requests.add(request);
        }
        return request.seq;
    }

    /**
     * Removes the first request with this seq. An unknown or already-taken seq yields null, so
     * each request is answered at most once.
     */
    private PendingRequest takeRequest(int seq) {
        synchronized (this) {
            Iterator<PendingRequest> it = this.requests.iterator();
            while (it.hasNext()) {
                PendingRequest request = (PendingRequest) it.next();
                if (request.seq == seq) {
                    it.remove();
                    return request;
                }
            }
            return null;
        }
    }

    /**
     * Same lookup as takeRequest but leaves the list unchanged; the binder's timeout change uses
     * it.
     */
    private PendingRequest peekRequest(int seq) {
        synchronized (this) {
            Iterator it = this.requests.iterator();
            while (it.hasNext()) {
                PendingRequest request = (PendingRequest) it.next();
                if (request.seq == seq) {
                    return request;
                }
            }
            return null;
        }
    }

    /**
     * True while any update request is still registered, that is, from startFirmwareUpdate until
     * its answer, its timeout or cancelAll removes it.
     */
    boolean hasUpdatePending() {
        synchronized (this) {
            for (PendingRequest r : this.requests) {
                if (TextUtils.equals(r.action, "com.motorola.mod.action.OEM_SUBSYSTEM_UPDATE")) {
                    return true;
                }
            }
            return false;
        }
    }
}
