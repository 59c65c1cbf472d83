/*
 * Content info for accessories, adding an install time and a minimum battery level to ContentInfo.
 * Only getters exist, and nothing in this class writes the two ints, so they read 0 unless set
 * from outside it.
 */
package com.motorola.otalibrary.shared.context.accessory;

import com.motorola.otalibrary.shared.ContentInfo;

public class AccessoryContentInfo extends ContentInfo {

    private int installTime;
    private int minBatteryLevelRequiredForInstall;

    public int getInstallTime() {
        return installTime;
    }

    public int getMinBatteryLevelRequiredForInstall() {
        return minBatteryLevelRequiredForInstall;
    }

}
