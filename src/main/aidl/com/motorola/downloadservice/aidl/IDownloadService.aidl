package com.motorola.downloadservice.aidl;

import com.motorola.downloadservice.aidl.IDownloadServiceCallback;

/**
 * The download engine: a request is the JSON of a DownloadRequest; its events go to the callback
 * registered under the same id.
 */
interface IDownloadService {
    void registerCallback(String id, IDownloadServiceCallback callback);
    void unregisterCallback(String id);
    void downloadRequest(String id, String request);
}
