package com.motorola.otalibrary.utils;

import android.util.Log;

public class Logger {

    public static final String TAG = "OtaLibrary";

    /**
     * The TAG parameter shadows the class constant, so the caller's tag is the one logged.
     */
    public static void verbose(String TAG, String log) {
        Log.v(TAG, log);
    }

    public static void debug(String TAG, String log) {
        Log.d(TAG, log);
    }

    public static void info(String TAG, String log) {
        Log.i(TAG, log);
    }

    public static void error(String TAG, String log) {
        Log.e(TAG, log);
    }
}
