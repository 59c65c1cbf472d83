/*
 * Reads and writes string settings in a SharedPreferences store, keyed either by a raw string or
 * by a Setting's key(). Each write or removal commits synchronously before returning.
 */
package com.motorola.downloadservice.settings;

import android.content.SharedPreferences;

public class Settings {

    private final SharedPreferences prefs;

    public Settings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getConfig(String key) {
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    public String getConfig(Setting setting) {
        return getConfig(setting.key());
    }

    public void setConfig(String setting, String value) {
        // commit() blocks until the change is persisted; its boolean result is ignored.
        prefs.edit().putString(setting, value).commit();
    }

    public void setConfig(Setting key, String value) {
        setConfig(key.key(), value);
    }

    public void removeConfig(String key) {
        prefs.edit().remove(key).commit();
    }

    public void removeConfig(Setting key) {
        removeConfig(key.key());
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }
}
