package com.motorola.cds.cdsservice.UrlConstructor;

import android.net.Uri;
import android.text.TextUtils;

import com.motorola.cds.cdsservice.requestdataobjects.UrlRequest;
import com.motorola.cds.cdsservice.utils.CDSLogger;
import com.motorola.cds.cdsservice.utils.CDSUtils;

public class ResourcesUrlConstructor {

    /**
     * Same rules as StateUrlConstructor; the resources url has no state:
     * host/base/t/7/ctx/c/key/k.
     */
    public static String constructUrl(UrlRequest request) {
        if (!TextUtils.isEmpty(request.getTestUrl()) && !CDSUtils.isSecure()) {
            CDSLogger.i("CdsLibraryService", "Resources Request test url is " + request.getTestUrl());
            return request.getTestUrl();
        }
        StringBuilder url = new StringBuilder();
        if (!"true".equalsIgnoreCase(request.getIsSecure())) {
            url.append("http://");
        } else {
            url.append("https://");
        }
        url.append(request.getServerUrl()).append("/").append(request.getBaseUrl())
                .append("/t/").append(request.getTrackingId())
                .append("/ctx/").append(request.getContext())
                .append("/key/").append(Uri.encode(request.getContextKey()));
        CDSLogger.d("CdsLibraryService", "Resources Request getUrl(): url is " + url.toString());
        return url.toString();
    }
}
