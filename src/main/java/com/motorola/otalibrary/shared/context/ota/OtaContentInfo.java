/*
 * Read-only holder for the OTA-specific fields of an update offer, on top of ContentInfo. No
 * constructor or setter assigns any field, so each keeps its Java default (null, false or 0)
 * unless it is filled by reflection. OtaVersionCheckHandler casts the ContentInfo it receives to
 * this class and reads the fingerprint. Here the other values are only exposed through getters.
 */
package com.motorola.otalibrary.shared.context.ota;

import com.motorola.otalibrary.shared.ContentInfo;

import java.net.URI;

public class OtaContentInfo extends ContentInfo {

    private String trackingId;
    private String reportingTags;
    private String downloadOptionsNotes;
    /**
     * These flags and the two expiry counts also exist per workflow inside UiWorkFlowControl. No
     * getter here merges the two sets, so each level is read on its own.
     */
    private boolean showPreDownloadDialog;
    private boolean showDownloadOptions;
    private int preDownloadNotificationExpiryMins;
    private int preInstallNotificationExpiryMins;
    private int optionalDeferCount;
    private int criticalDeferCount;
    private boolean bypassPreDownloadDialog;
    private boolean showDownloadProgress;
    private boolean showPreInstallScreen;
    private boolean showPostInstallScreen;
    private URI downloadUrl;

    private int incrementalVersion;
    private int forceUpgradeTime;
    private boolean policyBundle;
    private int extraCacheSpace;
    /**
     * OtaVersionCheckHandler compares this exactly with Build.FINGERPRINT. A null or empty string
     * skips that check, so the package is not tied to one build.
     */
    private String fingerprint;
    private int extraSpace;
    private String annoy;
    private boolean rebootRequired;
    /**
     * Nothing here gives this a default, so it stays null when absent. Callers of
     * getUiWorkflowControl should null-check it before picking a workflow.
     */
    private UiWorkFlowControl uiWorkflowControl;
    private int installTime;
    private int optionalUpdateCancelReminderDays;
    private int lowStorageReminder;
    private int lowStorageDeferCount;

    public String getDownloadOptionsNotes() {
        return downloadOptionsNotes;
    }

    public int getExtraSpace() {
        return extraSpace;
    }

    public String getAnnoy() {
        return annoy;
    }

    public String getFingerprint() {
        return fingerprint;
    }


    public URI getDownloadUrl() {
        return downloadUrl;
    }

    public int getInstallTime() {
        return installTime;
    }




    public String getReportingTags() {
        return reportingTags;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public boolean isShowPreDownloadDialog() {
        return showPreDownloadDialog;
    }

    public boolean isShowDownloadOptions() {
        return showDownloadOptions;
    }

    public int getPreDownloadNotificationExpiryMins() {
        return preDownloadNotificationExpiryMins;
    }

    public int getPreInstallNotificationExpiryMins() {
        return preInstallNotificationExpiryMins;
    }


    public UiWorkFlowControl getUiWorkflowControl() {
        return uiWorkflowControl;
    }

    public int getOptionalDeferCount() {
        return optionalDeferCount;
    }

    public int getCriticalDeferCount() {
        return criticalDeferCount;
    }

    public boolean isBypassPreDownloadDialog() {
        return bypassPreDownloadDialog;
    }

    public boolean isShowDownloadProgress() {
        return showDownloadProgress;
    }

    public boolean isShowPreInstallScreen() {
        return showPreInstallScreen;
    }

    public boolean isShowPostInstallScreen() {
        return showPostInstallScreen;
    }

    public boolean isRebootRequired() {
        return rebootRequired;
    }

    public int getIncrementalVersion() {
        return incrementalVersion;
    }

    public int getForceUpgradeTime() {
        return forceUpgradeTime;
    }

    public boolean isPolicyBundle() {
        return policyBundle;
    }

    public int getExtraCacheSpace() {
        return extraCacheSpace;
    }

    public int getLowStorageDeferCount() {
        return lowStorageDeferCount;
    }

    public int getLowStorageReminder() {
        return lowStorageReminder;
    }

    public int getOptionalUpdateCancelReminderDays() {
        return optionalUpdateCancelReminderDays;
    }

}
