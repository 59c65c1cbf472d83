/*
 * Holds a resources call's data: the shared request fields plus id type, reporting tags and
 * reason. All are stored as given and serialized by Request.toJson under those field names, and
 * any left null is dropped from the JSON.
 */
package com.motorola.cds.cdsservice.requestdataobjects;

import com.motorola.otalibrary.shared.DeviceInfo;
import com.motorola.otalibrary.shared.ExtraInfo;
import com.motorola.otalibrary.shared.IdentityInfo;

public class ResourcesRequest extends Request {
    private String idType;
    private String reportingTags;
    private String reason;

    public ResourcesRequest(String id, long contentTimestamp, DeviceInfo deviceInfo,
            ExtraInfo extraInfo,
            IdentityInfo identityInfo, String idType, String reportingTags, String reason) {
        super(id, contentTimestamp, deviceInfo, extraInfo, identityInfo);

        this.idType = idType;
        this.reportingTags = reportingTags;
        this.reason = reason;
    }

    public String getIdType() {
        return idType;
    }

    public String getReportingTags() {
        return reportingTags;
    }

    public String getReason() {
        return reason;
    }
}
