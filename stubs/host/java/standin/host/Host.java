package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import standin.device.Mod;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
 * half a second, an empty device root.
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
    };
    private static final Map<String, Service> services = new LinkedHashMap<>();
    private static final List<Activity> activities = new ArrayList<>();
    /** The shown activities that have not finished yet. */
    private static final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    private static final List<Intent> startedActivities = new ArrayList<>();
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
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /**
     * The phone's battery level with an attached mod's battery, as the phone's battery service
     * tells them in the sticky battery broadcast: the mod's level and status, its battery type
     * (2 a supplemental battery, 3 an emergency one).
     */
    public static void battery(int level, Mod mod, int modType) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra("mod_level", mod.batteryLevel)
                .putExtra("mod_status", BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra("mod_type", modType));
    }

    /** Boot completed: the broadcast to the manifest's receivers, then the system runs a while. */
    public static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run(500);
    }

    /**
     * What bindService hands out for this intent: the binder of the service it resolves to,
     * created if needed (BIND_AUTO_CREATE), also given to the app's own later bindService calls.
     */
    public static IBinder bind(Intent intent) {
        ComponentName component = resolve(intent);
        Service service = component == null ? null : service(component);
        if (service == null) {
            return null;
        }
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
        List<Intent> sent = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                sent.add(i);
            }
        }
        return sent;
    }

    private static void settle() {
        Application app = app();
        for (int round = 0; round < 3; round++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                ComponentName component = resolve(intent);
                Service service = component == null ? null : service(component);
                if (service != null) {
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                startedActivities.add(intent);
                ComponentName component = resolve(intent);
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
                        // a looper that has quit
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
