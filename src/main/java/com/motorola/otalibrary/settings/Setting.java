package com.motorola.otalibrary.settings;

/**
 * Setting entry for settings util.
 * 
 */
public interface Setting {
    /**
     * Preference key the value is stored under.
     */
    String key();

    /**
     * Default value; an empty string means setupDefaults seeds nothing.
     */
    String value();
}
