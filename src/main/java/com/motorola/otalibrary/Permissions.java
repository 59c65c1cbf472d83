package com.motorola.otalibrary;

public interface Permissions {
    /**
     * Same value as Manifest.permission.INTERACT_OTA_LIBRARY; the two strings must match.
     */
    public static final String INTERACT_OTA_LIBRARY="com.motorola.otalibrary.Permissions.INTERACT_OTA_LIBRARY";
    /**
     * Allows applications to interact with Blur service.
     * @hide
     */
    public static final String INTERACT_BLUR_SERVICE="com.motorola.blur.service.blur.Permissions.INTERACT_BLUR_SERVICE";
}
