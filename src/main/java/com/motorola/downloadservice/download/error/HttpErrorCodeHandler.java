/*
 * Base for per-status handlers: each holds the HTTP error code and reason phrase it was built
 * with, and subclasses decide through shouldRetry whether a response is retried.
 */
package com.motorola.downloadservice.download.error;

import com.motorola.downloadservice.download.HttpFileDownloadException;

import org.apache.http.HttpResponse;

public abstract class HttpErrorCodeHandler {
    private int errCode;
    private String reasonPhrase;

    public HttpErrorCodeHandler(int errCode, String reasonPhrase) {
        this.errCode = errCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public abstract boolean shouldRetry(HttpResponse httpResponse) throws HttpFileDownloadException;
}
