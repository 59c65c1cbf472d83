/*
 * Holds a settings version and a string-to-string map of app settings, parsed from JSON by Gson.
 * The getter and setter convert the map to and from JSONObject through HashMapBuilder, so callers
 * work with JSONObject while Gson sees a plain map.
 */
package com.motorola.cds.cdsservice.responsedataobjects;

import com.google.gson.Gson;
import com.motorola.cds.cdsservice.responsedataobjects.builders.HashMapBuilder;

import java.util.Map;

import org.json.JSONObject;

public class Settings {
    public String settingsVersion;
    /**
     * The type is a Map rather than a JSONObject so that Gson can parse it directly.
     */
    public Map<String, String> appSettings;

    /**
     * @return the settingsVersion
     */
    public String getSettingsVersion() {
        return settingsVersion;
    }

    /**
     * @param settingsVersion the settingsVersion to set
     */
    public void setSettingsVersion(String settingsVersion) {
        this.settingsVersion = settingsVersion;
    }

    /**
     * @return the appSettings
     */
    public JSONObject getAppSettings() {
        return HashMapBuilder.toJSONObject(appSettings);
    }

    /**
     * @param appSettings the appSettings to set
     */
    public void setAppSettings(JSONObject appSettings) {
        this.appSettings = HashMapBuilder.from(appSettings);
    }

    public static Settings fromJsonString(String settings){
        return new Gson().fromJson(settings, Settings.class);
    }
}
