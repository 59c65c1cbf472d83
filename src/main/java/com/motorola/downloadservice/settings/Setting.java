package com.motorola.downloadservice.settings;

/**
 * Setting interface that contains the key of a setting
 */
public interface Setting {
    /**
     * Returns the key of a setting
     */
    public String key();

    /**
     * Returns the value of a setting
     */
    public String value();
}
