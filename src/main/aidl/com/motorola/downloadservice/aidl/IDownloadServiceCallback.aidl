package com.motorola.downloadservice.aidl;

/**
 * Events of the download registered under id.
 */
interface IDownloadServiceCallback {
    void progress(String id);
    void failed(String id, int httpCode, String errorDescription, String spErrorCode);
    void finished(String id);
    void exception(String id, String spErrorString);
    void suspended(String id, boolean suspend);
    void initFailed(String id, String errorDescription);
    void errorCode(String id, int errorCode, boolean retry);
    void dlResponse(String response);
}
