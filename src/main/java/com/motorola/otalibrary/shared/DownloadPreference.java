/*
 * Holds a caller's download settings: where to save, which network type to use, how many retries
 * to allow and a back-off string. It converts to and from JSON with Gson. validateRetryLimit
 * clamps the retry limit against a maximum that the caller supplies.
 */
package com.motorola.otalibrary.shared;

import com.google.gson.Gson;
import com.motorola.otalibrary.utils.Logger;

import java.io.Serializable;

public class DownloadPreference implements Serializable
{
    /**
     * The defaults are any network and a retry limit of -1. validateRetryLimit replaces -1 with
     * the maximum.
     */
    NetworkType preferredNetwork = NetworkType.ANY;
    int retryLimit = -1;
    String downloadLocation;
    String backOffValues;

    public DownloadPreference() {}

    public DownloadPreference(String downloadLocation, NetworkType preferredNetwork, int retryLimit, String backOffValues)
    {
        this.downloadLocation = downloadLocation;
        this.preferredNetwork = preferredNetwork;
        this.retryLimit = retryLimit;
        this.backOffValues = backOffValues;
    }

    public DownloadPreference(String downloadLocation, NetworkType preferredNetwork, int retryLimit)
    {
        this(downloadLocation, preferredNetwork, retryLimit, null);
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public DownloadPreference setDownloadLocation(String downloadLocation) {
        this.downloadLocation = downloadLocation;
        return this;
    }

    public NetworkType getPreferredNetwork() {
        return preferredNetwork;
    }

    public DownloadPreference setPreferredNetwork(NetworkType preferredNetwork) {
        this.preferredNetwork = preferredNetwork;
        return this;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public DownloadPreference setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
        return this;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static DownloadPreference fromJsonString(String downloadPreferenceString) {
        Gson gson = new Gson();
        return gson.fromJson(downloadPreferenceString, DownloadPreference.class);
    }
    
    public String getBackOffValues() {
        return backOffValues;
    }

    /**
     * Unlike the other setters, this one returns void, so it cannot be chained.
     */
    public void setBackOffValues(String backOffValues) {
        this.backOffValues = backOffValues;
    }
    
    /**
     * Values outside 0..maxRetryCount are replaced by maxRetryCount and logged, and values inside
     * that range are kept. For example, with a maximum of 5, -1 becomes 5, 8 becomes 5, and 3
     * stays 3.
     */
    public void validateRetryLimit(int maxRetryCount)
    {
    	if (retryLimit < 0 || retryLimit > maxRetryCount)
        {
    		retryLimit = maxRetryCount;
            Logger.info("OtaLibrary", "DownloadPreference: Setting retry limit to :" + retryLimit);
        }
    }

}
