/*
 * Converts a DownloadRequest to JSON and back with Gson. Each call builds a new default Gson
 * instance, so the JSON keys follow the request's field names.
 */
package com.motorola.downloadservice.dataobjects.builders;

import com.google.gson.Gson;
import com.motorola.downloadservice.dataobjects.DownloadRequest;

public class DownloadRequestBuilder {

    public static String toJSONString(DownloadRequest request) {
        return new Gson().toJson(request);
    }

    /**
     * Malformed text throws JsonSyntaxException.
     */
    public static DownloadRequest from(String json) {
        return new Gson().fromJson(json, DownloadRequest.class);
    }
}
