/*
 * Builds the URL for a state request from a UrlRequest, returning a non-empty test URL instead
 * when CDSUtils reports a non-secure mode.
 */
package com.motorola.cds.cdsservice.UrlConstructor;

import android.net.Uri;
import android.text.TextUtils;

import com.motorola.cds.cdsservice.requestdataobjects.UrlRequest;
import com.motorola.cds.cdsservice.utils.CDSLogger;
import com.motorola.cds.cdsservice.utils.CDSUtils;

public class StateUrlConstructor {

    public static String constructUrl(UrlRequest request) {
        // A test URL overrides the built one, but only when not running secure
        if (!TextUtils.isEmpty(request.getTestUrl()) && !CDSUtils.isSecure()) {
            CDSLogger.i("CdsLibraryService", "State Request test url is " + request.getTestUrl());
            return request.getTestUrl();
        }
        StringBuilder url = new StringBuilder();
        String isSecure = request.getIsSecure();
        // Only "true" in any letter case selects https; null, empty or any other value falls back
        // to http.
        if (!"true".equalsIgnoreCase(isSecure)) {
            url.append("http://");
        } else {
            url.append("https://");
        }
        url.append(request.getServerUrl()).append("/").append(request.getBaseUrl())
                .append("/t/").append(request.getTrackingId())
                .append("/s/").append(request.getState())
                .append("/ctx/").append(request.getContext())
                .append("/key/").append(Uri.encode(request.getContextKey()));
        CDSLogger.d("CdsLibraryService", "State Request getUrl(): url is " + url.toString());
        return url.toString();
    }
}
