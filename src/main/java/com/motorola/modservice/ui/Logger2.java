/*
 * Thin wrapper over android.util.Log in which debug and warn output is silenced when the flags
 * computed at class load are false, while error and info always log.
 */
package com.motorola.modservice.ui;

import android.util.Log;

public class Logger2 {

    public static boolean debugEnabled = !ModUtils.isUserBuild();
    /**
     * Both finals copy debugEnabled once at class initialization, so assigning debugEnabled later
     * does not change whether debug or warn log.
     */
    public static final boolean debugBuild = debugEnabled;
    public static final boolean warnEnabled = debugEnabled;

    public static int debug(String tag, String msg) {
        return warnEnabled ? Log.d(tag, msg) : 0;
    }

    public static int error(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int errorWithCause(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    public static int info(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int warn(String tag, String msg) {
        return warnEnabled ? Log.w(tag, msg) : 0;
    }
}
