/*
 * Passes each call, with its tag unchanged, to the matching android.util.Log level; TAG is the
 * library's shared tag.
 */
package com.motorola.otalibrary.utils;

import android.util.Log;

public class Logger {

    public static final String TAG = "OtaLibrary";

    public static void verbose(String tag, String log) {
        Log.v(tag, log);
    }

    public static void debug(String tag, String log) {
        Log.d(tag, log);
    }

    public static void info(String tag, String log) {
        Log.i(tag, log);
    }

    public static void error(String tag, String log) {
        Log.e(tag, log);
    }
}
