/*
 * Reports how applying content ended: a SUCCESS or FAILED status plus free-text info, logs and
 * extra data. It converts to and from JSON with Gson.
 */
package com.motorola.otalibrary.shared;

import com.google.gson.Gson;

public class ContentUpdateStatus {
    private Status status;
    private String statusInfo;
    private String logs;
    private String extraInfo;

    public ContentUpdateStatus(Status status, String statusInfo, String logs, String extraInfo) {
        super();
        this.status = status;
        this.statusInfo = statusInfo;
        this.logs = logs;
        this.extraInfo = extraInfo;
    }

    public Status getStatus() {
        return status;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public String getLogs() {
        return logs;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * A default Gson writes the private fields by reflection and leaves null fields out of the
     * output.
     */
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Keys missing from the JSON leave their fields null.
     */
    public static ContentUpdateStatus fromJsonString(String contentUpdateStatusString) {
        Gson gson = new Gson();
        return gson.fromJson(contentUpdateStatusString, ContentUpdateStatus.class);
    }
}
