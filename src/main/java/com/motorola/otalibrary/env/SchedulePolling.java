/*
 * Schedules periodic polling for one id through a polling manager service reached from
 * OtaLibraryService. The constructor takes the service proxy, runs configurePolling, and only then
 * stores itself as the instance that getInstance returns. configurePolling reads the interval and
 * the next poll time from the environment's database. An interval of zero unregisters, an overdue
 * time sends a poll-expiry intent instead of registering, and any other case registers (or
 * modifies) the schedule. The setters write a new interval back to the database and ask the
 * utilities to send a poll intent, but only while polling is not already off.
 */
package com.motorola.otalibrary.env;

import android.content.Context;

import com.motorola.otalibrary.aidl.IPollingManagerService;
import com.motorola.otalibrary.utils.Logger;
import com.motorola.otalibrary.utils.OtaLibraryUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SchedulePolling {
    public static final String INTENT_ACTION_POLLING_MANAGER = "com.motorola.otalibrary.pollingManagerIntent";
    private static SchedulePolling schedulePolling = null;
    private static final String APP_SECRET_POLLING_MANAGER = "POLLING_MANAGER_SECRET_PLACEHOLDER";
    private static final String APP_NAME_POLLING_MANAGER = "schedulePolling";
    /**
     * Static, so each new instance replaces the proxy that every instance uses.
     */
    private static IPollingManagerService mPollingManager = null;
    /**
     * Sentinel that getPollingTime returns in place of a delay.
     */
    public static final int POLL_IMMEDIATELY = -1;
    /**
     * Limits are in seconds: 3600 is 1 hour and 2073600 is 24 days.
     */
    public static final int MINIMUM_POLLING_INTERVAL = 3600;
    public static final int MAXIMUM_POLLING_INTERVAL = 2073600;
    public static final int POLLING_OFF = 0;
    private Context ctx;
    private ApplicationEnv env;
    private String id;

    /**
     * The context is ignored; this returns null until a constructor has run, and otherwise the
     * most recently constructed instance.
     */
    public static SchedulePolling getInstance(Context context) {
        return schedulePolling;
    }

    public SchedulePolling(Context context, ApplicationEnv applicationEnv, String id) {
        this.ctx = context;
        this.env = applicationEnv;
        this.id = id;
        // The proxy must be set before configurePolling, which calls through it.
        mPollingManager = IPollingManagerService.Stub.asInterface(OtaLibraryService.getPollingManager().getBinder());
        configurePolling();
        // Published after configurePolling, so during that call getInstance still returns the
        // previous instance or null.
        schedulePolling = this;
    }

    public void configurePolling() {
        try {
            // The interval is stored in milliseconds (the setters multiply seconds by 1000) and is
            // passed to registerApp unchanged.
            long pollingInterval = getPollingInterval();
            if (pollingInterval == POLLING_OFF) {
                Logger.info("OtaLibrary", "SchedulePolling.configurePolling - Disabling the polling");
                unRegisterApp();
                return;
            }
            long pollingTime = getPollingTime();
            if (pollingTime == POLL_IMMEDIATELY) {
                Logger.info("OtaLibrary", "SchedulePolling.configurePolling - Device got rebooted and poll interval expired");
                OtaLibraryUtils.sendPollExpiryintent(this.ctx, this.id);
                return;
            }
            // pollingTime is the remaining delay in milliseconds here; for example 5400000 is
            // logged as 90 mins.
            Logger.info("OtaLibrary", "SchedulePolling.configurePolling - Next Polling is scheduled at " + TimeUnit.MILLISECONDS.toMinutes(pollingTime) + " mins from now");
            // The first poll is set for now plus the delay. A result of -1 retries the same
            // schedule through modifyApp, and any non-zero result left after that is logged as an
            // error.
            int registerApp = mPollingManager.registerApp(this.id, APP_SECRET_POLLING_MANAGER, INTENT_ACTION_POLLING_MANAGER, null, System.currentTimeMillis() + pollingTime, pollingInterval, -1, -1, true);
            if (-1 == registerApp) {
                registerApp = mPollingManager.modifyApp(this.id, APP_SECRET_POLLING_MANAGER, System.currentTimeMillis() + pollingTime, pollingInterval, -1, -1, true);
            }
            if (registerApp != 0) {
                Logger.error("OtaLibrary", "SchedulePolling.configurePolling - got an error trying to register with polling manager: " + registerApp);
            }
        } catch (Exception e) {
            // Any exception is only logged, including one from a null proxy, so the schedule is
            // simply left unchanged.
            Logger.error("OtaLibrary", "SchedulePolling.configurePolling - got exception " + e);
        }
    }

    private long getPollingInterval() {
        return this.env.getDatabase().getPollingInterval(this.id);
    }

    /**
     * Returns milliseconds until the stored poll time, or POLL_IMMEDIATELY when that time has
     * passed or is under a second away; for example now+500 gives -1, and now+60000 gives 60000.
     */
    private long getPollingTime() {
        long pollingTime = this.env.getDatabase().getPollingTime(this.id);
        long currentTimeMillis = System.currentTimeMillis();
        long abs = StrictMath.abs(pollingTime - currentTimeMillis);
        if (currentTimeMillis > pollingTime) {
            Date date = new Date(pollingTime);
            Logger.info("OtaLibrary", "SchedulePolling.getPollingIntervalValue - Poll immediately, current time (" + currentTimeMillis + ") : " + new Date(currentTimeMillis).toString() + " > scheduled poll time(" + pollingTime + ") : " + date.toString());
            return POLL_IMMEDIATELY;
        } else if (abs >= 1000) {
            return abs;
        } else {
            return POLL_IMMEDIATELY;
        }
    }

    /**
     * The server value is in seconds and is clamped before storing: 600 becomes 3600, stored as
     * 3600000. Nothing happens when the stored interval is already 0, so this path cannot turn
     * polling back on.
     */
    public void setPollValueFromServer(long pollingValue) {
        if (this.env.getDatabase().getPollingInterval(this.id) != 0) {
            if (pollingValue <= 0) {
                this.env.getDatabase().setPollingInterval(this.id, 0);
            } else {
                this.env.getDatabase().setPollingInterval(this.id, validPollingInterval(pollingValue) * 1000);
            }
            this.env.getUtilities().sendPollIntent();
        }
    }

    /**
     * No clamping here: 30 is stored as 30000, and 0 turns polling off.
     */
    public void setPollValue(long pollingValue) {
        if (this.env.getDatabase().getPollingInterval(this.id) != 0) {
            this.env.getDatabase().setPollingInterval(this.id, pollingValue * 1000);
            this.env.getUtilities().sendPollIntent();
        }
    }

    public void onDestroy() {
        Logger.debug("OtaLibrary", "SchedulePolling.onDestroy - shutting down");
        unRegisterApp();
    }

    public void unRegisterApp() {
        try {
            // A failure, such as never having been registered, is only debug-logged.
            mPollingManager.unregisterApp(this.id, APP_SECRET_POLLING_MANAGER);
        } catch (Exception e) {
            Logger.debug("OtaLibrary", "SchedulePolling.unRegisterApp - Exception while trying to unregister with polling manager: " + e.getMessage());
        }
    }

    /**
     * Clamps seconds into range: 100 gives 3600, 3000000 gives 2073600, 7200 stays 7200, and
     * anything up to 0 gives POLLING_OFF.
     */
    public static long validPollingInterval(long pollingInterval) {
        if (pollingInterval <= 0) {
            return POLLING_OFF;
        }
        if (pollingInterval < MINIMUM_POLLING_INTERVAL) {
            return MINIMUM_POLLING_INTERVAL;
        }
        if (pollingInterval > MAXIMUM_POLLING_INTERVAL) {
            return MAXIMUM_POLLING_INTERVAL;
        }
        return pollingInterval;
    }
}
