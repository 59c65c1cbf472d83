/*
 * Holds a check call's data: the shared request fields plus who triggered the call and the id
 * type, which Request.toJson writes under the JSON names triggeredBy and idType.
 */
package com.motorola.cds.cdsservice.requestdataobjects;

import com.motorola.otalibrary.shared.DeviceInfo;
import com.motorola.otalibrary.shared.ExtraInfo;
import com.motorola.otalibrary.shared.IdentityInfo;

public class CheckRequest extends Request {
    private String triggeredBy;
    private String idType;

    public CheckRequest(String id, long contentTimestamp, DeviceInfo deviceInfo, ExtraInfo extraInfo,
            IdentityInfo identityInfo, String triggeredBy, String idType) {
        // The five shared values are stored by Request, so they are serialized alongside these
        // two.
        super(id,contentTimestamp, deviceInfo, extraInfo, identityInfo);

        this.triggeredBy = triggeredBy;
        this.idType = idType;
    }

    public String getTriggerdBy() {
        return triggeredBy;
    }

    public String getIdType() {
        return idType;
    }


}
