package com.motorola.mod;

/**
 * Connection-specific capability giving access to camera related properties.
 */
public abstract class ModCamera {

    /**
     * Property name to pass to getProperty, which each connection implements.
     */
    public static final String PROPERTY_V4L_PATH = "v4l_path";

    public abstract String getProperty(String propertyName);
}
