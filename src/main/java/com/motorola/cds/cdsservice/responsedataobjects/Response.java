/*
 * Base for the service's replies, parsed from JSON by Gson into private fields and exposed only
 * through getters. fromJsonString takes the class to build, so subclass fields such as
 * CheckResponse's settings are filled in the same pass.
 */
package com.motorola.cds.cdsservice.responsedataobjects;

import com.google.gson.Gson;
import com.motorola.otalibrary.shared.ContentInfo;

public class Response {
    private boolean proceed;
    private String context;
    private String contextKey;
    private long contentTimestamp;
    private long pollAfterSeconds;
    private String reportingTags;
    private String trackingId;
    private ContentInfo content;

    public boolean isProceed() {
        return proceed;
    }

    public String getContext() {
        return context;
    }

    public String getContextKey() {
        return contextKey;
    }

    public long getContentTimestamp() {
        return contentTimestamp;
    }


    public String getReportingTags() {
        return reportingTags;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public long getPollAfterSeconds() {
        return pollAfterSeconds;
    }

    public ContentInfo getContent() {
        return content;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * JSON keys must match these field names. A missing key leaves the Java default, which is
     * false, zero or null.
     */
    public static <T extends Response> T fromJsonString(String responseString, Class<T> classType) {
        return new Gson().fromJson(responseString, classType);
    }
}
