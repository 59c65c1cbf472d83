/*
 * Wraps CDSUtils.getSystemStringProperty for the overlay property.
 */
package com.motorola.otalibrary.utils;

import android.text.TextUtils;

import com.motorola.cds.cdsservice.utils.CDSUtils;

/**
 * Reads build properties.
 */
public class BuildPropReader {
    private static final String OVERLAY_PROP = "ro.build.overlay";

    /**
     * The overlay build property, or null when the build has none.
     */
    public static String getOverlay() {
        String overlay = CDSUtils.getSystemStringProperty(OVERLAY_PROP);
        // An empty value is treated the same as a missing one, so callers only need to test for
        // null.
        return TextUtils.isEmpty(overlay) ? null : overlay;
    }
}
