/*
 * Schedules and cancels one-shot alarms that later start FirmwareUpdateService with a given action
 * and the mod's data. startTimer and cancelTimer both build an intent with that component and
 * action, and because PendingIntent matching ignores extras, a cancel for an action finds the
 * alarm that a start for the same action set. ONE_DAY_MILLIS is a shared mutable default that
 * setTimeoutMillis may replace.
 */
package com.motorola.modservice.ui.ota;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;

import com.motorola.modservice.ui.Logger2;

public class FirmwareAlarmUtils {

    public static long ONE_DAY_MILLIS = AlarmManager.INTERVAL_DAY;

    // Starts an alarm for the specified mod update.
    public static void startTimer(Context context,
                                  Bundle modData,
                                  String action,
                                  long timeout){

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context,FirmwareUpdateService.class);
        alarmIntent.setAction(action);
        Bundle bundle = new Bundle();
        // The whole mod bundle travels nested under "MOD_DEVICE", while "uid" is also copied to
        // the top level, where the cast selects the Parcelable overload of putExtra; the trigger
        // flag is the string "true", not a boolean.
        bundle.putBundle("MOD_DEVICE", modData);
        alarmIntent.putExtras(bundle);
        alarmIntent.putExtra("ALARM_TRIGGER","true");
        alarmIntent.putExtra("uid",(Parcelable) modData.getParcelable("uid"));
        Logger2.debug("FirmwareAlarmUtils", "Starting timer for: " +
                        action +
                        " timeout : " +
                        timeout);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a second start for the same action reuse
        // this PendingIntent with the new extras, so at most one alarm is pending per action.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // ELAPSED_REALTIME counts from boot and does not wake the device; with a timeout of
        // 86400000 the alarm is due one day from now and is delivered at the next wake after that.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + timeout,
                pendingIntent);
    }

    public static void cancelTimer(Context context, String action) {
        Intent timerIntent = new Intent(context,FirmwareUpdateService.class);
        timerIntent.setAction(action);
        Logger2.debug("FirmwareAlarmUtils", "cancelling timer for: " + action);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Flags 0 returns the existing PendingIntent for this action or creates one; either way it
        // matches the alarm set by startTimer.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                                                               timerIntent, 0);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The new value takes effect only when Logger2.warnEnabled is true; otherwise the call does
     * nothing.
     */
    public static void setTimeoutMillis(long timeout) {
        if (Logger2.warnEnabled) {
            ONE_DAY_MILLIS = timeout;
        }
    }
}
