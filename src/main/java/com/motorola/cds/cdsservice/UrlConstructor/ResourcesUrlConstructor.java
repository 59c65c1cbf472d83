/*
 * Builds the resources url by reusing the check builder, with a tracking id segment inserted after
 * the base path.
 */
package com.motorola.cds.cdsservice.UrlConstructor;

import com.motorola.cds.cdsservice.requestdataobjects.UrlRequest;

public class ResourcesUrlConstructor {

    /**
     * The resources url has no state: host/base/t/7/ctx/c/key/k.
     */
    public static String constructUrl(UrlRequest request) {
        return CheckUrlConstructor.constructUrl("Resources", request,
                "/t/" + request.getTrackingId());
    }
}
