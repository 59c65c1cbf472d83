/*
 * Check on an HTTP response's headers that returns whether they are acceptable.
 */
package com.motorola.downloadservice.download;

import org.apache.http.HttpResponse;

public interface HttpHeaderValidator {
    boolean validateHeader(HttpResponse response);
}
