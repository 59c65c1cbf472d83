/*
 * Joins the parts of a UrlRequest into the check url. It shares its joining rules with
 * ResourcesUrlConstructor through the package-private overload, which gets an empty path here.
 */
package com.motorola.cds.cdsservice.UrlConstructor;

import android.net.Uri;
import android.text.TextUtils;

import com.motorola.cds.cdsservice.requestdataobjects.UrlRequest;
import com.motorola.cds.cdsservice.utils.CDSLogger;
import com.motorola.cds.cdsservice.utils.CDSUtils;

public class CheckUrlConstructor {

    /**
     * The check url has no tracking id and no state: host/base/ctx/c/key/k.
     */
    public static String constructUrl(UrlRequest request) {
        return constructUrl("Check", request, "");
    }

    /**
     * Same rules as StateUrlConstructor, with path between the base and the context in place of
     * its tracking id and state; name goes into the log lines.
     */
    static String constructUrl(String name, UrlRequest request, String path) {
        // A non-empty test url replaces everything, but only when CDSUtils.isSecure() returns
        // false; otherwise it is ignored.
        if (!TextUtils.isEmpty(request.getTestUrl()) && !CDSUtils.isSecure()) {
            CDSLogger.i("CdsLibraryService", name + " Request test url is " + request.getTestUrl());
            return request.getTestUrl();
        }
        StringBuilder url = new StringBuilder();
        // Only "true" in any letter case picks https; null or any other text gives http.
        if (!"true".equalsIgnoreCase(request.getIsSecure())) {
            url.append("http://");
        } else {
            url.append("https://");
        }
        // Only the context key is percent-encoded. For example, server h, base b, empty path,
        // context c and key "a/b" give h/b/ctx/c/key/a%2Fb after the scheme.
        url.append(request.getServerUrl()).append("/").append(request.getBaseUrl()).append(path)
                .append("/ctx/").append(request.getContext())
                .append("/key/").append(Uri.encode(request.getContextKey()));
        CDSLogger.d("CdsLibraryService", name + " Request getUrl(): url is " + url.toString());
        return url.toString();
    }
}
