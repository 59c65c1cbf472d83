/*
 * Callbacks for a download: each received data chunk, exceptions, failures, HTTP status codes and
 * completion.
 */
package com.motorola.downloadservice.download;

public interface DownloadProcessor {
    void progress(byte[] data);
    void exception(Exception e);
    void failed(HttpFileDownloadException e);
    void finished();
    void errorCode(int statusCode, boolean partialContentRequest);
}
