/*
 * Carries one queued request for the OTA message manager: a target id, a message code from
 * OTAMessageManager, and the payload that code needs. Each constructor fills only the fields for
 * one group of codes and leaves the rest null or false. Running the item passes it to
 * OTAMessageManager.handleMessage, so submitting it to the manager's pool is how it gets
 * dispatched.
 */
package com.motorola.otalibrary.env;

import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.shared.ContentUpdateStatus;
import com.motorola.otalibrary.shared.DownloadPreference;

public class OTAMessageItem implements Runnable {
    /**
     * Key that handleMessage passes to OTATargetManager.getTarget.
     */
    String id;
    int message;
    CheckReason checkReason;
    String version;
    DownloadPreference downloadPreference;
    /**
     * Read only for CANCEL_OTA and GET_DESCRIPTOR.
     */
    boolean reportStatus;
    ContentUpdateStatus contentUpdateStatus;
    String type;
    String result;
    String cancelReason;

    public OTAMessageItem(String id, int message) {
        this.id = id;
        this.message = message;
    }

    public OTAMessageItem(String id, int message, CheckReason checkReason) {
        this.id = id;
        this.message = message;
        this.checkReason = checkReason;
    }

    public OTAMessageItem(String id, int message, String version) {
        this.id = id;
        this.message = message;
        this.version = version;
    }

    public OTAMessageItem(String id, int message, String version, String type, String result) {
        this.id = id;
        this.message = message;
        this.version = version;
        this.type = type;
        this.result = result;
    }

    /**
     * Used for CANCEL_OTA, where version holds the cancel reason, and for GET_DESCRIPTOR.
     */
    public OTAMessageItem(String id, int message, String version, boolean reportStatus) {
        this.id = id;
        this.message = message;
        this.version = version;
        this.reportStatus = reportStatus;
    }


    public OTAMessageItem(String id, int message, ContentUpdateStatus contentUpdateStatus) {
        this.id = id;
        this.message = message;
        this.contentUpdateStatus = contentUpdateStatus;
    }

    public OTAMessageItem(String id, int message, DownloadPreference downloadPreference) {
        this.id = id;
        this.message = message;
        this.downloadPreference = downloadPreference;
    }

    @Override
    public void run() {
        OTAMessageManager.handleMessage(this);
    }
}
