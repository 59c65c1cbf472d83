/*
 * Download failure that carries an outcome category, an HTTP status and, optionally, an extra
 * error code string.
 */
package com.motorola.downloadservice.download;

public class HttpFileDownloadException extends Exception {
    private static final long serialVersionUID = 1L;
    private int status;
    private HttpDownloaderStatus downloaderStatus;
    /**
     * Stays null unless the three-argument constructor is used.
     */
    private String spErrorCode;

    public HttpFileDownloadException(String msg, HttpDownloaderStatus downloaderStatus) {
        super(msg);
        this.downloaderStatus = downloaderStatus;
        // -1 marks that no HTTP status applies, so getStatus() returns it for failures that are
        // not HTTP errors.
        this.status = -1;
    }

    public HttpFileDownloadException(String msg, int status) {
        super(msg);
        // Any failure built with a status code is categorised as an HTTP error.
        this.downloaderStatus = HttpDownloaderStatus.DOWNLOAD_RECEIVED_HTTP_ERROR;
        this.status = status;
    }

    // HTTP error code together with an spErrorCode
    public HttpFileDownloadException(String msg, int status, String spErrorCode) {
        super(msg);
        this.downloaderStatus = HttpDownloaderStatus.DOWNLOAD_RECEIVED_HTTP_ERROR;
        this.status = status;
        this.spErrorCode = spErrorCode;
    }

    public int getStatus() {
        return status;
    }

    public HttpDownloaderStatus getDownloaderStatus() {
        return downloaderStatus;
    }

    public String getSpErrorCode() {
        return spErrorCode;
    }
}
