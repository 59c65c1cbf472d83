/*
 * setUp must run first: it empties the shared static state, clears the app's singletons and the
 * mod, and puts the phone's state in place. Time then moves only through run, runUntil, until and
 * skip, which alternate settle with clock steps of STEP_MS. Each settle starts queued services,
 * shows queued activities, closes finished ones, idles every looper, lets mods react and fires due
 * alarms. Services are made once per class and looked up again by running and bind.
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.mod.IModManager;
import com.motorola.mod.ModContract;
import com.motorola.mod.ModDevice;
import com.motorola.otalibrary.env.OtaLibraryService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import standin.device.Mod;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the rest of the phone's system around the app under Robolectric (which records
 * startService/startActivity and hands bindService a null binder): delivers broadcasts such as
 * the boot broadcast to the manifest's receivers, fires alarms when due, runs each started
 * service (one instance per class, onStartCommand per start), gives bindService the binder of the
 * app's own bound services and of the companion, shows started activities (and stops and destroys
 * those that finish), answers permission
 * dialogs as the user does, and lets the app's background loopers run as the clock advances. Its
 * setup is the phone's state and a new app process: user setup complete, a sticky battery
 * broadcast, free space on /data, the app's requested permissions granted, a media player that plays any sound for
 * half a second, an empty device root. For the runs it also stands for what an earlier run left
 * (a mod the user allowed before), binds the mod service as an app does, and points the app at an
 * update server through the app's own settings.
 */
public final class Host {
    private static final String PKG = "com.motorola.modservice";
    private static final long STEP_MS = 10;
    /** Services only ever bound; bound at setup because the app binds them while starting. */
    private static final Intent[] BOUND = {
        new Intent("com.motorola.mod.action.BIND_AUTH").setPackage(PKG),
        new Intent().setClassName(PKG, "com.motorola.otalibrary.env.OtaLibraryService"),
        new Intent().setClassName(PKG, "com.motorola.downloadservice.DownloadService"),
        new Intent().setClassName("com.motorola.modservice.fmwkwrapper",
                "com.motorola.modservice.fmwkwrapper.FrameworkProxyService"),
    };
    /** Bindings of started services, registered once the service is up. */
    private static final Intent[] BOUND_WHEN_UP = {
        new Intent("com.motorola.mod.action.BIND_MANAGER")
                .setClassName(PKG, PKG + ".ModManagerService"),
        new Intent("com.motorola.mod.action.BIND_MANAGER").setPackage(PKG),
    };
    /** The app's process-wide singletons, empty in a newly started process. */
    private static final String[][] SINGLETONS = {
        {PKG + ".ModDatabaseHelper", "instance"},
        {PKG + ".ModDbManager", "sInstance"},
        {PKG + ".ui.ModNotificationManager", "instance"},
        {PKG + ".CameraFirmwareHelper$CameraDevice", "instance"},
        {PKG + ".ProtocolConfig", "instance"},
    };
    private static final Map<String, Service> services = new LinkedHashMap<>();
    private static final List<Activity> activities = new ArrayList<>();
    /** The shown activities that have not finished yet. */
    private static final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    private static final List<Intent> startedActivities = new ArrayList<>();
    /**
     * Shared by all services and not reset by setUp, so start ids rise across every service, where
     * Android numbers starts per service.
     */
    private static int startId;
    /** Time let pass here, by which the wall clock the app reads runs behind the host's. */
    private static long advanced;

    private Host() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone as the app finds it at boot, with no mod attached, and a new app process. */
    public static void setUp() {
        services.clear();
        activities.clear();
        live.clear();
        startedActivities.clear();
        advanced = 0;
        for (String[] singleton : SINGLETONS) {
            try {
                ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
            } catch (ClassNotFoundException e) {
                // not in this build
            }
        }
        Mod.reset();
        // The permission listeners of an earlier app process, which Robolectric keeps
        ReflectionHelpers.<Set<?>>getStaticField(ShadowPackageManager.class, "permissionListeners")
                .clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Application app = app();
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        ShadowStatFs.registerStats("/data/", 1_000_000, 1_000_000, 1_000_000);
        battery(80);
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(PKG,
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (Intent intent : BOUND) {
            bind(intent);
        }
    }

    /** The phone's battery level, as the sticky battery broadcast tells it. */
    public static void battery(int level) {
        app().sendStickyBroadcast(batteryChanged(level));
    }

    private static Intent batteryChanged(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    /**
     * The phone's battery level with an attached mod's battery, as the phone's battery service
     * tells them in the sticky battery broadcast: the mod's level, status and battery type.
     */
    public static void battery(int level, Mod mod) {
        app().sendStickyBroadcast(batteryChanged(level)
                .putExtra("mod_level", mod.batteryLevel)
                .putExtra("mod_status", BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra("mod_type", mod.batteryType));
    }

    /** Boot completed: the broadcast to the manifest's receivers, then the system runs a while. */
    public static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(500);
    }

    /**
     * The user's consent to this mod given at an earlier attach, as the consent screen stored it
     * in the app's provider.
     */
    public static void consent(Mod mod) {
        ContentValues v = new ContentValues();
        v.put(ModContract.COLUMN_VID, mod.vid);
        v.put(ModContract.COLUMN_PID, mod.pid);
        v.put(ModContract.COLUMN_UID, uid(mod).toString());
        v.put(ModContract.USER_CONSENT, 1);
        app().getContentResolver().insert(ModContract.CONTENT_URI_MOD, v);
    }

    /** The mod's unique id as the phone reads it from its serial. */
    public static UUID uid(Mod mod) {
        return new UUID(mod.serial.shiftRight(64).longValue(), mod.serial.longValue());
    }

    /**
     * Boots, attaches the mod (the user's consent given at an earlier attach) and lets the system
     * run until its enumeration is done; the mod as the enumeration-done broadcast names it.
     */
    public static ModDevice up(Mod mod) {
        boot();
        consent(mod);
        mod.attach();
        String done = "com.motorola.mod.action.MOD_ENUMERATION_DONE";
        if (!runUntil(() -> !broadcasts(done).isEmpty(), 5000)) {
            throw new AssertionError("no enumeration of " + mod.id);
        }
        return broadcasts(done).get(0).getParcelableExtra("mod");
    }

    /** The mod service's binder, as bindService hands it to an app binding its action. */
    public static IModManager manager() {
        return IModManager.Stub.asInterface(bind(new Intent(
                "com.motorola.mod.action.BIND_MANAGER").setPackage(PKG)));
    }

    /**
     * Points the app at an update server through its own settings: the OTA library's master
     * cloud and its plain-HTTP prefs.
     */
    public static void useUpdateServer(String address) {
        running(OtaLibraryService.class).setMasterCloud(address);
        app().getSharedPreferences("otalibrary_prefs", 0).edit()
                .putString("check.issecure", "false").putString("dd.issecure", "false")
                .putString("state.issecure", "false").commit();
    }

    /**
     * What bindService hands out for this intent: the binder of the service it resolves to,
     * created if needed (BIND_AUTO_CREATE), also given to the app's own later bindService calls.
     */
    private static IBinder bind(Intent intent) {
        ComponentName component = resolve(intent);
        Service service = component == null ? null : service(component);
        if (service == null) {
            return null;
        }
        // onBind runs on every call here, so manager() gets a fresh binder each time, whereas
        // Android calls onBind once per distinct intent and reuses its binder.
        IBinder binder = service.onBind(new Intent(intent));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                binder);
        return binder;
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T running(Class<T> cls) {
        return (T) services.get(cls.getName());
    }

    /** The app's activities shown so far. */
    public static List<Activity> activities() {
        return activities;
    }

    /** Every activity start so far, the app's and other packages'. */
    public static List<Intent> startedActivities() {
        return startedActivities;
    }

    /** The user's answer in the system's permission dialog to the activity's last request. */
    public static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                results);
    }

    /** Lets the system run for this much (simulated) time. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Lets the system run until the condition holds or the time is up; tells which. */
    public static boolean runUntil(BooleanSupplier done, long maxMillis) {
        // Settles at t = 0, 10, … up to maxMillis: a runUntil(c, 500) that never succeeds settles
        // 51 times and moves the clock 500 ms.
        for (long t = 0; ; t += STEP_MS) {
            settle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (t >= maxMillis) {
                return false;
            }
            advance(STEP_MS);
        }
    }

    /**
     * Lets the system run until the condition holds, while other threads (a server's) answer in
     * real time; tells whether it came within 20 seconds.
     */
    public static boolean until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        // Each pass lets 10 simulated ms run (two settles, one step), then sleeps 10 real ms so
        // the server's threads can answer before the next pass.
        while (!runUntil(done, 10)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The texts a view shows, its visible text views' in view order, each in brackets. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                sb.append('[').append(((TextView) v).getText()).append(']');
            }
            if (v instanceof ListView) {
                shadowOf((ListView) v).populateItems();
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Lets this much time pass at once (alarms due in it fire), then lets the system run. */
    public static void skip(long millis) {
        advance(millis);
        run(STEP_MS);
    }

    private static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        advanced += millis;
    }

    /** Broadcasts sent so far with this action. */
    public static List<Intent> broadcasts(String action) {
        while (true) {
            try {
                List<Intent> sent = new ArrayList<>();
                for (Intent i : shadowOf(app()).getBroadcastIntents()) {
                    if (action.equals(i.getAction())) {
                        sent.add(i);
                    }
                }
                return sent;
            } catch (ConcurrentModificationException e) {
                // the app sent one meanwhile from a thread of its own: read them again
            }
        }
    }

    private static void settle() {
        Application app = app();
        // Three rounds per step, so work that one round queues, such as a service starting an
        // activity, is picked up within the same step.
        for (int round = 0; round < 3; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName component = resolve(intent);
                Service service = component == null ? null : service(component);
                if (service != null) {
                    // Flags are always 0 and the returned stickiness is ignored, unlike Android,
                    // which acts on START_STICKY and the like.
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                startedActivities.add(intent);
                ComponentName component = resolve(intent);
                // Other packages' activities are only recorded, not created, where the phone would
                // launch them.
                if (component != null && PKG.equals(component.getPackageName())) {
                    ActivityController<? extends Activity> shown = Robolectric.buildActivity(
                            load(component).asSubclass(Activity.class), intent).setup();
                    activities.add(shown.get());
                    live.add(shown);
                }
            }
            for (ActivityController<? extends Activity> shown : new ArrayList<>(live)) {
                if (shown.get().isFinishing()) {
                    live.remove(shown);
                    shown.pause().stop().destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (RuntimeException e) {
                        // A looper that has quit takes no more work; any other is the app's crash
                        if (!shadowOf(looper).hasQuit()) {
                            throw e;
                        }
                    }
                }
            }
            Mod.reactAll();
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                boolean wall = alarm.getType() == AlarmManager.RTC
                        || alarm.getType() == AlarmManager.RTC_WAKEUP;
                long now = wall ? System.currentTimeMillis() + advanced
                        : SystemClock.elapsedRealtime();
                if (alarm.getTriggerAtMs() <= now) {
                    shadowOf(alarms).fireAlarm(alarm);
                }
            }
        }
    }

    private static Service service(ComponentName component) {
        Service service = services.get(component.getClassName());
        if (service == null) {
            Class<?> cls = load(component);
            if (cls == null) {
                return null;
            }
            // Kept until the next setUp: nothing here calls onDestroy, so stopSelf or stopService
            // leaves the instance in place, whereas Android destroys a stopped service that
            // nothing is bound to.
            service = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
            services.put(component.getClassName(), service);
            for (Intent intent : BOUND_WHEN_UP) {
                if (component.equals(resolve(intent))) {
                    bind(intent);
                }
            }
        }
        return service;
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        if (info == null) {
            info = app().getPackageManager().resolveActivity(intent, 0);
        }
        if (info == null) {
            return null;
        }
        return info.serviceInfo != null
                ? new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name)
                : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private static Class<?> load(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
