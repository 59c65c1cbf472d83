/*
 * Carries the outcome of one update check: why it ran, what content status it found, an error
 * code, optional content details and where the content comes from. The shorter constructors chain
 * to the full one and fill in what the caller leaves out. The fields have package access, so other
 * classes in this package can read or change them without going through the getters.
 */
package com.motorola.otalibrary.shared;

public class CheckResponse {
    CheckReason checkReason;
    ContentStatus contentStatus;
    CheckErrorCode checkErrorCode;
    ContentInfo contentInfo;
    ContentSource contentSource;

    public CheckResponse(CheckReason checkReason,
            ContentStatus contentStatus, CheckErrorCode checkErrorCode,
            ContentInfo contentInfo, ContentSource contentSource) {
        super();
        this.checkReason = checkReason;
        this.contentStatus = contentStatus;
        this.checkErrorCode = checkErrorCode;
        this.contentInfo = contentInfo;
        this.contentSource = contentSource;
    }

    public CheckResponse(CheckReason checkReason,
            ContentStatus contentStatus, CheckErrorCode checkErrorCode) {
        // Without content details, contentInfo stays null and the source defaults to OTA.
        // getContentInfo therefore returns null for responses built this way.
        this(checkReason, contentStatus, checkErrorCode, null, ContentSource.OTA);
    }

    public CheckResponse(CheckReason checkReason,
            ContentStatus contentStatus, CheckErrorCode checkErrorCode,
            ContentInfo contentInfo) {
        // The source defaults to OTA here too.
        this(checkReason, contentStatus, checkErrorCode, contentInfo, ContentSource.OTA);
    }

    public CheckReason getCheckReason() {
        return checkReason;
    }

    public ContentStatus getContentStatus() {
        return contentStatus;
    }

    public CheckErrorCode getCheckErrorCode() {
        return checkErrorCode;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public enum ContentStatus {
    	CONTENT_AVAILABLE,
        CONTENT_NOT_FOUND,
        CONTENT_UPDATE_IN_PROGRESS,
        CONTENT_DOWNLOAD_IN_PROGRESS,
        CONTENT_CHECK_FAILED
    }

    public enum CheckErrorCode {
    	ERROR_AUTH_NEEDED,
    	ERROR_BAD_REQUEST,
        ERROR_DEVICE_NOT_FOUND,
        ERROR_INTERNAL,
        ERROR_NETWORK,
        ERROR_NO_WIFI,
        ERROR_NONE,
        ERROR_ROAMING,
        ERROR_TEMP,
        ERROR_UNKNOWN,
        ERROR_SERVER,
    }
}
