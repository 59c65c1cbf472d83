/*
 * Outcome categories for a download: HTTP error received, fatal error, or success.
 */
package com.motorola.downloadservice.download;

public enum HttpDownloaderStatus {
    DOWNLOAD_RECEIVED_HTTP_ERROR,
    DOWNLOAD_FATAL_ERROR,
    DOWNLOAD_OK,
}
