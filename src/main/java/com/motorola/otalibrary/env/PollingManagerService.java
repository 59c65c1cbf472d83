/*
 * Keeps a map of registered apps keyed by name, guarded by the map's own lock. Each entry holds a
 * secret, a broadcast action, categories and the future of its scheduled poll. Callers reach it
 * through the binder from getBinder. init must run first, because it creates the single scheduler
 * thread every registration uses. shutdown stops that thread, drops the receiver and forgets every
 * app. Polls run on the scheduler thread while binder calls arrive on binder threads, which is why
 * both sides lock the map.
 */
package com.motorola.otalibrary.env;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.motorola.otalibrary.aidl.IPollingManagerService;
import com.motorola.otalibrary.utils.Logger;
import com.motorola.otalibrary.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The polling manager inside the OTA library. Registered apps get their contentUpdateAction
 * broadcast (with the app name as "com.motorola.otalibrary.deviceId") when their poll time comes,
 * and again every polling interval when repeating. Connectivity changes are passed on as
 * POLLINGMGR_CONNECTIVITY, roaming changes as POLLINGMGR_ROAMING_CHANGE. All broadcasts stay in
 * this package.
 */
public class PollingManagerService {
    private static final String ACTION_CONNECTIVITY = "com.motorola.otalibrary.pm.POLLINGMGR_CONNECTIVITY";
    private static final String ACTION_ROAMING_CHANGE = "com.motorola.otalibrary.pm.POLLINGMGR_ROAMING_CHANGE";

    private final Context ctx;
    private final Map<String, App> apps = new HashMap<String, App>();
    private ScheduledExecutorService scheduler;
    /**
     * Null until the first connectivity broadcast, so that broadcast always produces a roaming
     * broadcast. After that, only a change of roaming state does.
     */
    private Boolean lastRoaming;

    private static class App {
        /**
         * Must match the secret given to modifyApp and unregisterApp; registerApp stores it as
         * given.
         */
        String secret;
        String action;
        String[] categories;
        /**
         * The pending poll from the latest schedule call. It is cancelled before rescheduling or
         * removal.
         */
        ScheduledFuture<?> future;
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean connected = NetworkUtils.isNetWorkConnected(cm);
            Logger.debug("OtaLibrary", "PollingManagerService: connectivity " + connected);
            // Sent on every connectivity broadcast the system delivers, whether or not the
            // connected state differs from before.
            send(new Intent(ACTION_CONNECTIVITY).putExtra("com.motorola.otalibrary.pm.connectivity", connected));
            boolean roaming = NetworkUtils.isRoaming(cm);
            if (lastRoaming == null || lastRoaming != roaming) {
                lastRoaming = roaming;
                // Only a stored 1 counts as data roaming on; an unset setting counts as off.
                boolean dataRoaming = Settings.Global.getInt(ctx.getContentResolver(),
                        Settings.Global.DATA_ROAMING, 0) == 1;
                send(new Intent(ACTION_ROAMING_CHANGE).putExtra("com.motorola.otalibrary.pm.roaming", roaming)
                        .putExtra("com.motorola.otalibrary.pm.dataroaming", dataRoaming));
            }
        }
    };

    private final IPollingManagerService.Stub binder = new IPollingManagerService.Stub() {
        /**
         * @return 0, or -1 when the app is already registered
         */
        @Override
        public int registerApp(String appName, String appSecret, String contentUpdateAction,
                String[] contentUpdateCategories, long pollStartTime, long pollingInterval,
                int pollToleranceLower, int pollToleranceUpper, boolean repeating) {
            synchronized (apps) {
                // A name holds one registration, so a second registerApp with any secret fails
                // until unregisterApp or a one-shot poll removes the first.
                if (apps.containsKey(appName)) {
                    return -1;
                }
                App app = new App();
                app.secret = appSecret;
                app.action = contentUpdateAction;
                app.categories = contentUpdateCategories;
                apps.put(appName, app);
                // Scheduling inside the lock sets the future before any other binder call can look
                // the app up.
                schedule(appName, app, pollStartTime, pollingInterval, repeating);
                return 0;
            }
        }

        /**
         * @return 0, or -1 when the app is not registered under this secret
         */
        @Override
        public int modifyApp(String appName, String appSecret, long pollStartTime,
                long pollingInterval, int pollToleranceLower, int pollToleranceUpper, boolean repeat) {
            synchronized (apps) {
                App app = apps.get(appName);
                if (app == null || !app.secret.equals(appSecret)) {
                    return -1;
                }
                // cancel(false) lets a poll that is already broadcasting finish instead of
                // interrupting it. The new schedule then replaces the future.
                app.future.cancel(false);
                schedule(appName, app, pollStartTime, pollingInterval, repeat);
                return 0;
            }
        }

        /**
         * @return 0, or -1 when the app is not registered under this secret
         */
        @Override
        public int unregisterApp(String appName, String appSecret) {
            synchronized (apps) {
                App app = apps.get(appName);
                if (app == null || !app.secret.equals(appSecret)) {
                    return -1;
                }
                // Cancelling before removal means no later poll broadcasts for this name, though
                // one already running still completes.
                app.future.cancel(false);
                apps.remove(appName);
                return 0;
            }
        }
    };

    public PollingManagerService(Context context) {
        ctx = context;
    }

    public void init() {
        // Must exist before any binder registration, since schedule submits to this executor.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // On Android 13 and later the receiver is registered as not exported; older releases lack
        // that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(connectivityReceiver, filter);
        }
    }

    public void shutdown() {
        ctx.unregisterReceiver(connectivityReceiver);
        // shutdownNow drops every pending poll, so the futures in the map need no separate cancel.
        scheduler.shutdownNow();
        synchronized (apps) {
            apps.clear();
        }
    }

    public IBinder getBinder() {
        return binder;
    }

    private void schedule(final String appName, final App app, long pollStartTime,
            final long pollingInterval, final boolean repeating) {
        Runnable expire = new Runnable() {
            public void run() {
                Logger.info("OtaLibrary", "PollingManagerService: poll expired for " + appName);
                Intent intent = new Intent(app.action).putExtra("com.motorola.otalibrary.deviceId", appName);
                if (app.categories != null) {
                    for (String category : app.categories) {
                        intent.addCategory(category);
                    }
                }
                send(intent);
                if (!repeating) {
                    synchronized (apps) {
                        // A one-shot poll removes its app after broadcasting, which frees the name
                        // for a new registerApp.
                        apps.remove(appName);
                    }
                }
            }
        };
        // A start time already past fires at once. For example, a start 60000 ms from now waits
        // 60000 ms, and one 5000 ms ago waits 0.
        long delay = Math.max(0, pollStartTime - System.currentTimeMillis());
        // A repeating app with a zero or negative interval gets a single poll, and because
        // repeating is true it stays registered afterwards.
        app.future = repeating && pollingInterval > 0
                ? scheduler.scheduleAtFixedRate(expire, delay, pollingInterval, TimeUnit.MILLISECONDS)
                : scheduler.schedule(expire, delay, TimeUnit.MILLISECONDS);
    }

    private void send(Intent intent) {
        // Setting the package keeps every broadcast, app polls included, inside this app.
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }
}
