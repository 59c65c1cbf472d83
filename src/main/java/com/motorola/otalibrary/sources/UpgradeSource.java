package com.motorola.otalibrary.sources;

import com.motorola.otalibrary.env.ApplicationEnv;
import com.motorola.otalibrary.settings.OtaSettingsUtil;
import com.motorola.otalibrary.shared.CheckReason;
import com.motorola.otalibrary.sources.upgrade.OtaDownloadHandler;
import com.motorola.otalibrary.utils.Logger;
import com.motorola.otalibrary.utils.Version;

import java.io.File;
import java.util.List;

/**
 * Base class of all upgrade sources.
 */
public abstract class UpgradeSource {
    private UpgradeSourceType upgradeType;

    /**
     * The type is set only here and never changed afterwards.
     */
    public UpgradeSource(UpgradeSourceType upgradeType) {
        this.upgradeType = upgradeType;
    }

    public UpgradeSourceType getUpgradeType(){
        return upgradeType;
    }

    /**
     * Initialize the internal objects and resources, if required.
     *
     * @param list containing all current descriptors
     */
    public void plugin_init(List<ApplicationEnv.Database.Descriptor> list){}
          
    /**
     * Counterpart of plugin_init. Like the other hooks in this class, it does nothing by default,
     * so a subclass overrides only the events it handles.
     */
    public void plugin_exit() {}

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean updateAvailable(byte[] pkg, Long trackingID){ return false; }

    /**
     * Inform the application about an update available for download.
     *
     * @param reqId Issued request ID
     * @param trackingID The long value passed along with the update.
     * @param ddDescription the download descriptor description
     * @param updateForced true if the update is forced
     */
    public void updateAvailable(long reqId, long trackingID, String ddDescription, boolean updateForced) {}

    /**
     * Inform the application about an update available for download.
     *
     * @param upgradePackageUrl the string identifying the upgrade
     * @param trackingID The int value passed along with the update.
     */
    public void updateAvailable(String upgradePackageUrl, int trackingID){}

    public void checkCallECBLowBattery(String packageFullName){}

    /**
     * Inform the application to check for update.
     *
     * @param deviceId device passed for the check
     * @param checkReason reason for the check
     */
    public void checkForUpdate(String deviceId, CheckReason checkReason){}

    /**
     * Inform the application to check for update.
     *
     * @param trackingID The int request ID.
     */
    public void checkForUpdate(int trackingID){}

    /**
     * Inform the application to check for download descriptor.
     *
     * @param version Version to get the descriptor for.
     * @param deviceId Device identifier.
     */
    public void checkForDownloadDescriptor(String version, String deviceId){}

    /**
     * Inform the upgrade source that a request was answered.
     *
     * @param reqId request id
     * @param resultCode result code of the request.
     */
    public void requestUpdateResponse(long reqId, int resultCode){}

    /**
     * Inform the upgrade source that the upgrade download was completed.
     *
     * @param reqId request id
     * @param resultCode result code of the download.
     */
    public void downloadCompleted(long reqId, int resultCode){}

    /**
     * Check with other upgrades to see if a chain-upgrade is possible.
     *
     * @param type upgrade type
     * @return true if have upgrade package for chain upgrade.
     */
    public boolean checkForChainUpgrade(UpgradeSourceType type){ return false; }

    /**
     * Sends the chain upgrade request for this upgrade source.
     *
     * @param type upgrade type
     */
    public void sendChainUpgradeRequest(UpgradeSourceType type){}

    /**
     * checks if this source is requesting the download of a dd from
     * its host
     * @param upd descriptor of the update
     * @return true if the source downloads directly
     */
    public boolean doYouDownloadDirectly(ApplicationEnv.Database.Descriptor upd) { return false;}
    /**
     * user has indicated permission or rejection to do download the DD
     * @param upd descriptor of the update
     */
    public void downloadDirectly(ApplicationEnv.Database.Descriptor upd){}
    /**
     * query for optimization for specific upgrade source
     * @param dd descriptor of the update
     * @return start/stop time of the download optimization, or null
     */
    public String getDownloadOptStartStopTime(ApplicationEnv.Database.Descriptor dd){ return null; }

    /**
     * Check if upgrade package is applicable for current application.
     *
     * Default implementation only checks versions.
     *
     * @param src previous version
     * @param dest new version
     * @param current current version
     * @return failure reason, null if compatible
     */
    public String isUpgradeAcceptable(Version src, Version dest, Version current) {
        // Checks run in order and stop at the first failure, so only one reason is reported.
        // Example: current 2.0, src 1.0 and dest 3.0 in one family pass the first two checks but
        // fail the third unless src is default.
        String failure = null;

        // Both ends of the upgrade must share the current version's family. A mismatch is rejected
        // before any ordering comparison.
        if (!src.equalsFamily(current) || !dest.equalsFamily(current))
            failure = "bad family with current version " + current.toString()
                + " vs " + src.toString() + "," + dest.toString();

        // The destination must be strictly newer. A dest equal to current is rejected, so
        // reapplying the installed version fails.
        if (failure == null && (dest.lessThan(current) || dest.equals(current)))
            failure = "upgrade destination too low with current version "
                + current.toString() + " vs "+ dest.toString();

        // A default src accepts any starting version in the family. Otherwise src must match
        // current exactly.
        if (failure == null && !src.isDefault() && !src.equals(current))
            failure = "src is not current version and not default "
                + current.toString() + " vs" + src.toString();

        if (failure != null) {
            Logger.error("OtaLibrary", "UpgradeSource.isUpgradeAcceptable failed: " + failure);
        } else {
            Logger.error("OtaLibrary", "UpgradeSource.isUpgradeAcceptable succeeded ");
        }

        return failure;
    }

    /**
     * Asserts that the file is in good shape.
     *
     * @param env the environment provider object.
     * @param filename file to verify
     * @param prefsUtils the settings provider object.
     * @return true, if verification was successful. false, otherwise.
     */
    public boolean verifyFile(ApplicationEnv env, String filename, OtaSettingsUtil prefsUtils) {
        boolean result = false;

        // Success means verifyPackage returned without throwing. Any exception is logged with the
        // file name and yields false.
        try {
            env.getUtilities().verifyPackage(new File(filename));
            result = true;
        } catch (Exception e) {
            Logger.error("OtaLibrary", "UpgradeSource.verifyFile failed for : "+filename+" with exception : "+e);
        }

        return result;
    }

    /**
     * Get the correct download handling for this upgrade source
     * @param deviceId the device to download for
     * @return the download handler
     */
    public abstract OtaDownloadHandler getDownloadHandler(String deviceId);
}
