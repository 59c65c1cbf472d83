/*
 * Holds the fields that every request to the service shares, and turns the whole object into JSON
 * through Gson. Subclasses pass the shared values up through this constructor and add their own
 * fields. Serialization happens only in toJson, so a field added to a subclass is sent with no
 * further code.
 */
package com.motorola.cds.cdsservice.requestdataobjects;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.motorola.otalibrary.shared.DeviceInfo;
import com.motorola.otalibrary.shared.ExtraInfo;
import com.motorola.otalibrary.shared.IdentityInfo;

import org.json.JSONObject;

public class Request {
    private String id;
    private long contentTimestamp;
    private DeviceInfo deviceInfo;
    private ExtraInfo extraInfo;
    private IdentityInfo identityInfo;

    public Request(String Id, long contentTimestamp, DeviceInfo deviceInfo, ExtraInfo extraInfo,
            IdentityInfo identityInfo) {
        this.id = Id;
        this.contentTimestamp = contentTimestamp;
        this.deviceInfo = deviceInfo;
        this.extraInfo = extraInfo;
        this.identityInfo = identityInfo;
    }

    public String getId() {
        return id;
    }

    public long getContentTimestamp() {
        return contentTimestamp;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public IdentityInfo getIdentityInfo() {
        return identityInfo;
    }

    /**
     * Gson reflects over the runtime class, so subclass fields are written too. By default, null
     * fields are left out. A JSONObject field is written as its own entries.
     */
    public String toJson() {
        // A new Gson is built on each call. The registered adapter reparses a JSONObject's
        // toString text into a Gson tree, which is how StateRequest.stats becomes nested JSON.
        return new GsonBuilder().registerTypeAdapter(JSONObject.class,
                (JsonSerializer<JSONObject>) (src, type, context) -> JsonParser.parseString(src.toString()))
                .create().toJson(this);
    }
}
