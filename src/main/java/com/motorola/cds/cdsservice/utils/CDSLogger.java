/*
 * Each level maps one to one, d to debug, i to info and e to error, with tag and message passed
 * through unchanged.
 */
package com.motorola.cds.cdsservice.utils;

import com.motorola.otalibrary.utils.Logger;

/**
 * The CDS library's log calls, written through the OTA library's Logger.
 */
public class CDSLogger {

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
