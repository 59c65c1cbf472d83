package com.motorola.otalibrary.settings;

import android.content.SharedPreferences;

/**
 * Settings util is used to facilitate access and searching the different types
 * of settings values. This parent class abstracts the underlying shared
 * preferences representation from different client implementations.
 * 
 */
public class SettingsUtil {
	/**
	 * Every read and write in this class and its subclasses goes through this one
	 * SharedPreferences instance.
	 */
	private final SharedPreferences prefs;

	public SettingsUtil(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getConfig(String key) {
		return this.prefs.getString(key, null);
	}

	public String getConfig(Setting setting) {
		return this.getConfig(setting.key());
	}

	/**
	 * Each call commits synchronously on its own. Passing a null value removes the key.
	 */
	public void setConfig(String setting, String value) {
		prefs.edit().putString(setting, value).commit();
	}

	public void setConfig(Setting key, String value) {
		this.setConfig(key.key(), value);
	}

	public void removeConfig(String key) {
		prefs.edit().remove(key).commit();
	}
	
	public void removeConfig(Setting key) {
		this.removeConfig(key.key());
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}
}
