/*
 * Maps each cloud environment to a key name and a host value, exposed through the Setting
 * accessors key() and value().
 */
package com.motorola.otalibrary.settings;

public enum CloudUrl implements Setting {
    DEV("DEV", "dev.cloud.example"), QA("QA", "qa.cloud.example"),
    STAGING("STAGING", "staging.cloud.example"),
    PRODUCTION("PRODUCTION", "cloud.example"),
    /**
     * The key "CHINA" differs from the constant name, so lookups must use key(), not name().
     */
    CHINA_PRODUCTION("CHINA", "cn.cloud.example");

    private String key;
    private String value;

    private CloudUrl(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return this.key;
    }

    public String value() {
        return this.value;
    }
}
