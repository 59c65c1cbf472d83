/*
 * Holds a state report: the shared request fields plus info, logs, id type, status, reporting
 * tags, upgrade source and a stats object. Values are stored as given, and are read back only
 * through the getters or written out by Request.toJson.
 */
package com.motorola.cds.cdsservice.requestdataobjects;

import com.motorola.otalibrary.shared.DeviceInfo;
import com.motorola.otalibrary.shared.ExtraInfo;
import com.motorola.otalibrary.shared.IdentityInfo;

import org.json.JSONObject;

public class StateRequest extends Request {

    private String info;
    private String logs;
    private String idType;
    private String status;
    private String reportingTags;
    private String upgradeSource;
    /**
     * This is kept as a JSONObject rather than a string. Request.toJson's adapter reparses its
     * text, so the stats appear as a nested object in the request body, and a null stats is left
     * out.
     */
    private JSONObject stats;

    public StateRequest(String id, long contentTimestamp, DeviceInfo deviceInfo, ExtraInfo extraInfo,
            IdentityInfo identityInfo, String info, String logs, String idType, String status,
            String reportingTags, String upgradeSource, JSONObject stats) {
        super(id, contentTimestamp, deviceInfo, extraInfo, identityInfo);

        this.info = info;
        this.logs = logs;
        this.idType = idType;
        this.status = status;
        this.reportingTags = reportingTags;
        this.upgradeSource = upgradeSource;
        this.stats = stats;
    }

    public String getInfo() {
        return info;
    }

    public String getLogs() {
        return logs;
    }

    public String getIdType() {
        return idType;
    }

    public String getStatus() {
        return status;
    }

    public String getReportingTags() {
        return reportingTags;
    }

    public String getUpgradeSource() {
        return upgradeSource;
    }

    public JSONObject getStats() {
        return stats;
    }

}
