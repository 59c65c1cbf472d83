/*
 * Holds up to four sets of UI workflow settings, keyed by the Gson names notification, setup, user
 * and polling, and exposes each set through a getter. Each UiWorkFlow only carries flags and
 * expiry counts. Nothing here chooses which set applies or falls back when one is missing.
 */
package com.motorola.otalibrary.shared.context.ota;

import com.google.gson.annotations.SerializedName;

public class UiWorkFlowControl {

    public UiWorkFlow getNotificationUiWorkFlow() {
        return notificationUiWorkFlow;
    }

    public UiWorkFlow getSetupUiWorkFlow() {
        return setupUiWorkFlow;
    }

    public UiWorkFlow getUserUiWorkFlow() {
        return userUiWorkFlow;
    }

    public UiWorkFlow getPollingUiWorkFlow() {
        return pollingUiWorkFlow;
    }

    /**
     * A workflow missing from the input stays null, so each getter above can return null.
     */
    @SerializedName("notification")
    private UiWorkFlow notificationUiWorkFlow;

    @SerializedName("setup")
    private UiWorkFlow setupUiWorkFlow;

    @SerializedName("user")
    private UiWorkFlow userUiWorkFlow;

    @SerializedName("polling")
    private UiWorkFlow pollingUiWorkFlow;

    /**
     * Non-static inner class with package access. Every instance needs an enclosing
     * UiWorkFlowControl, and code outside this package cannot name the type that the public
     * getters return.
     */
    class UiWorkFlow {

        private boolean forced;
        private boolean showPreDownloadDialog;
        private int preDownloadNotificationExpiryMins;
        private boolean showDownloadOptions;
        private boolean showDownloadProgress;
        private int preInstallNotificationExpiryMins;
        private boolean showPreInstallScreen;
        private boolean showPostInstallScreen;
        private boolean rebootRequired;
        /**
         * These fields carry no SerializedName, so under Gson their keys match the field names,
         * such as wifionly.
         */
        private boolean wifionly;

        public boolean isForced() {
            return forced;
        }

        public boolean isShowPreInstallScreen() {
            return showPreInstallScreen;
        }

        public boolean isWifionly() {
            return wifionly;
        }

        public int getPreDownloadNotificationExpiryMins() {
            return preDownloadNotificationExpiryMins;
        }

        public boolean isShowDownloadOptions() {
            return showDownloadOptions;
        }

        public boolean isShowDownloadProgress() {
            return showDownloadProgress;
        }

        public int getPreInstallNotificationExpiryMins() {
            return preInstallNotificationExpiryMins;
        }

        public boolean isRebootRequired() {
            return rebootRequired;
        }

        public boolean isShowPreDownloadDialog() {
            return showPreDownloadDialog;
        }

        public boolean isShowPostInstallScreen() {
            return showPostInstallScreen;
        }

    }
}
