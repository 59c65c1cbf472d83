/*
 * Holds one downloadable item from a check response: its URL, headers, tags and URL lifetime in
 * seconds, all filled by Gson.
 */
package com.motorola.cds.cdsservice.responsedataobjects;

import com.motorola.cds.cdsservice.responsedataobjects.builders.HashMapBuilder;

import java.util.Map;

import org.json.JSONObject;

public class ContentResource {
    private String url;
    private Map<String, String> headers;
    private String[] tags;
    private int urlTtlSeconds;

    public String getDownloadURL() {
        return url;
    }

    /**
     * Headers are stored as a map for Gson and returned as a JSONObject built by HashMapBuilder.
     */
    public JSONObject getHeaders() {
        return HashMapBuilder.toJSONObject(headers);
    }

    public String[] getTags() {
        return tags;
    }

    public int getURLTtlSeconds() {
        return urlTtlSeconds;
    }

}
