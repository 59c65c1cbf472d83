/*
 * Sends module authentication requests to an authenticator service, binding to it on demand, and
 * handles the verdicts it returns. startAuth wraps each request in an AuthTask and either queues
 * it and binds, or posts it to the handler when already connected. onServiceConnected posts the
 * first queued task, and each task posts the next when it runs, so the queue drains one task per
 * handler turn. Results arrive through onResult, which reports them to the ModAuthResultHandler
 * and writes a small verdict file. pendingTasks is guarded by this object's monitor; authenticator
 * is cleared on disconnect or binder death, so later tasks queue and bind again.
 */
package com.motorola.modservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.mod.IModAuthenticator;
import com.motorola.mod.ModAuthRequest;
import com.motorola.mod.RemoteCallback;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.UUID;

public class ModAuthHelper extends RemoteCallback implements ServiceConnection,
        IBinder.DeathRecipient {
    /**
     * Read once when the class loads, from ModManagerService.adbInsecure.
     */
    private static final boolean debugLogs = ModManagerService.adbInsecure;

    private Context context;
    private Handler handler;
    private ModAuthResultHandler resultCallback;
    /**
     * Null before onServiceConnected and again after disconnect or binder death; read without the
     * lock.
     */
    private IModAuthenticator authenticator;
    /**
     * Tasks waiting for a connection; every access is synchronized on this helper.
     */
    private LinkedList<AuthTask> pendingTasks;
    /**
     * Setting the package makes this an explicit intent that only resolves inside
     * com.motorola.modservice.
     */
    private Intent bindIntent;

    public ModAuthHelper(Context ctx, Handler handler, ModAuthResultHandler resultCallback) {
        super(handler);
        this.context = ctx;
        this.handler = handler;
        this.resultCallback = resultCallback;
        this.bindIntent = new Intent("com.motorola.mod.action.BIND_AUTH");
        this.bindIntent.setPackage("com.motorola.modservice");
        this.pendingTasks = new LinkedList<>();
    }

    private class AuthTask implements Runnable {
        private byte[] requestData;
        private String authPath;
        private int vid;
        private int pid;
        private ParcelUuid uuid;
        private Bundle extras;

        AuthTask(byte[] authenticationData, String authPath, int vid, int pid,
                    UUID uid, Bundle extras) {
            this.requestData = authenticationData;
            this.authPath = authPath;
            this.vid = vid;
            this.pid = pid;
            this.uuid = new ParcelUuid(uid);
            this.extras = extras;
        }

        @Override
        public void run() {
            // A local snapshot keeps a concurrent binderDied from nulling the reference between
            // the check and the call.
            IModAuthenticator auth = authenticator;
            if (auth == null) {
                synchronized (ModAuthHelper.this) {
                    pendingTasks.add(this);
                }
                context.bindService(bindIntent, ModAuthHelper.this, Context.BIND_AUTO_CREATE);
            } else {
                try {
                    // onResult reads these same keys back from the result's private bundle, plus a
                    // type key not set here.
                    Bundle privateBundle = new Bundle();
                    privateBundle.putString("authpath", authPath);
                    privateBundle.putInt("vid", vid);
                    privateBundle.putInt("pid", pid);
                    privateBundle.putParcelable("uid", uuid);
                    auth.requestAuth(new ModAuthRequest(requestData, vid, pid, uuid, extras,
                            ModAuthHelper.this, privateBundle));
                } catch (DeadObjectException e) {
                    if (debugLogs)
                        Log.i("ModManagerService", "Authenticator died, try again.");
                } catch (RemoteException e) {
                    Log.e("ModManagerService", "Unexpected exception", e);
                }
            }
            // Schedule the next queued request, if any
            synchronized (ModAuthHelper.this) {
                AuthTask task = pendingTasks.poll();
                if (task != null)
                    handler.post(task);
            }
        }
    }

    void startAuth(byte[] requestData, String authPath, int vid, int pid,
                   UUID uid, Bundle extras) {
        AuthTask task = new AuthTask(requestData, authPath, vid, pid, uid, extras);

        // Checked outside the lock; either branch gets the task to the handler once a connection
        // exists.
        if (authenticator == null) {
            synchronized (this) {
                pendingTasks.add(task);
            }
            this.context.bindService(this.bindIntent, this, Context.BIND_AUTO_CREATE);
        } else {
            handler.post(task);
        }
    }

    @Override
    protected void onResult(Bundle result) {
        // getBoolean defaults to false, so a result without a verdict counts as not authenticated.
        final Bundle priv = result.getBundle("private");
        final String authPath = priv.getString("authpath");
        final String firmwareType = priv.getString("type");
        final int vid = priv.getInt("vid");
        final int pid = priv.getInt("pid");
        final ParcelUuid puuid = priv.getParcelable("uid");
        // A missing uid is passed on to setFirmwareInfo as a null UUID.
        final UUID uuid = puuid == null ? null : puuid.getUuid();
        final boolean isAuthenticated = result.getBoolean("result");
        resultCallback.setFirmwareInfo(vid, pid, uuid, isAuthenticated, firmwareType);
        writeResultFile(authPath, isAuthenticated);
    }

    private void writeResultFile(String filePath,
                                 boolean isAuthenticated) {
        // With a null or empty path only the callback is told and no file is written.
        if (TextUtils.isEmpty(filePath)) {
          return;
        }
        BufferedOutputStream output= null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(filePath));
            // First byte holds '1' or '0'; the remaining bytes stay zero
            byte[] data = new byte[4];
            data[0] = (byte)(isAuthenticated ? '1' : '0');
            // For an authenticated module the file holds the bytes 0x31 0x00 0x00 0x00.
            output.write(data, 0, data.length);
        } catch (IOException e) {
            Log.e("ModManagerService", "Unable to write into file " + filePath, e);
        } finally {
            // A failure while closing is ignored, since the write has already been attempted and
            // logged on error.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
        try {
            // Linking before publishing authenticator ensures a death after this point reaches
            // binderDied.
            binder.linkToDeath(this, 0);
            authenticator = IModAuthenticator.Stub.asInterface(binder);
            synchronized (this) {
                // Only the first queued task is posted; it posts the next one when it runs.
                AuthTask task = pendingTasks.poll();
                if (task != null)
                    handler.post(task);
            }
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
        IModAuthenticator auth = authenticator;
        if (auth != null) {
            // Unlinking keeps a later death of the old binder from calling binderDied.
            auth.asBinder().unlinkToDeath(this, 0);
            authenticator = null;
        }
    }

    @Override
    public void binderDied() {
        // Unbinding here means the next task issues a fresh bindService rather than relying on the
        // old connection.
        context.unbindService(this);
        IModAuthenticator auth = authenticator;
        if (auth != null) {
            auth.asBinder().unlinkToDeath(this, 0);
            authenticator = null;
        }
    }
}
