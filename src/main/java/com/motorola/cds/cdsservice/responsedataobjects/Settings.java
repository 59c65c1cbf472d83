package com.motorola.cds.cdsservice.responsedataobjects;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * The fields are public, so Gson and callers can set them directly. The setters add no checks.
 */
public class Settings {
    public String settingsVersion;
    public JSONObject appSettings;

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
        return appSettings;
    }

    /**
     * @param appSettings the appSettings to set
     */
    public void setAppSettings(JSONObject appSettings) {
        this.appSettings = appSettings;
    }

    /**
     * Returns null for null or empty input. Malformed JSON throws JsonSyntaxException.
     */
    public static Settings fromJsonString(String settings){
        return new Gson().fromJson(settings, Settings.class);
    }
}
