/*
 * Static short-named log calls that pass the tag and message unchanged to Logger.debug,
 * Logger.info and Logger.error.
 */
package com.motorola.downloadservice.utils;

import com.motorola.otalibrary.utils.Logger;

/**
 * The download library's log calls, written through the OTA library's Logger.
 */
public class DownloadServiceLogger {

    public static void d(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void e(String tag, String msg) {
        Logger.error(tag, msg);
    }
}
