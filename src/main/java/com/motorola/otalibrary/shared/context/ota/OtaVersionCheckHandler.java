/*
 * Decides whether an incoming OTA offer applies to this device by running ordered checks and
 * returning the result of the first one that fails. It parses the current, minimum and target
 * versions, then checks package size, build fingerprint, version family and upgrade direction, and
 * only then checks the source version. When an earlier offer is still tracked, it cancels that
 * offer only for a higher target during Querying. In every other case it reports the offer as
 * already notified.
 */
package com.motorola.otalibrary.shared.context.ota;

import android.os.Build;

import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.State;
import com.motorola.otalibrary.shared.context.VersionCheckHandler;
import com.motorola.otalibrary.utils.Logger;
import com.motorola.otalibrary.utils.Version;

import java.io.IOException;

public class OtaVersionCheckHandler extends VersionCheckHandler {

    private static final String TAG = "OtaLibrary";

    @Override
    public VersionCheckResult checkNewVersion(String curVersion, ContentInfo contentInfo,
                                              ContentInfo prevContentInfo, State curState) {
        // Throws ClassCastException for any ContentInfo that is not an OtaContentInfo.
        OtaContentInfo otaContentInfo = (OtaContentInfo) contentInfo;
        Version cur, src, dest;
        Version prevDestVersion = null;
        // If any of the three versions fails to parse, this returns FAILED_PROCESSING before the
        // size or fingerprint checks run.
        try {
            cur = Version.fromString(curVersion);
            src = Version.fromString(otaContentInfo.getMinVersion());
            dest = Version.fromString(otaContentInfo.getVersion());
        } catch (IOException e) {
            Logger.error(TAG, "OtaVersionCheckHandler.checkNewVersion failed: error parsing received versions" + e);
            return VersionCheckResult.FAILED_PROCESSING;
        }

        if (otaContentInfo.getSize() <= 0) {
            Logger.error(TAG, "OtaVersionCheckHandler.checkNewVersion failed: size of package not proper");
            return VersionCheckResult.INVALID_PACKAGE_SIZE;
        }
        // A null or empty fingerprint in the package skips this test. Otherwise it must equal the
        // device build fingerprint exactly, including case.
        if (otaContentInfo.getFingerprint() != null && otaContentInfo.getFingerprint().length() > 0) {
            String m_FingerPrint = Build.FINGERPRINT;
            String p_FingerPrint = otaContentInfo.getFingerprint();
            if (!m_FingerPrint.equals(p_FingerPrint)) {
                Logger.error(TAG, "OtaVersionCheckHandler.checkNewVersion: " +
                        "version ( finger print  on device: " + m_FingerPrint + " and fingerprint in package " + p_FingerPrint + ") does  not match: ");
                return VersionCheckResult.FINGERPRINT_MISMATCH;
            }
        }

        // Both the minimum and the target version must share cur's family. If either one differs,
        // the offer is rejected.
        if (!src.equalsFamily(cur) || !dest.equalsFamily(cur)) {
            Logger.error(TAG, "bad family with current version " + cur.toString() + " vs " + src.toString() + "," + src.toString());
            return VersionCheckResult.SOURCE_VERSION_MISMATCH;
        }
        // Rejects a target equal to or below the current version, so an offer of the build already
        // running is refused.
        if (dest.lessThan(cur) || dest.equals(cur)) {
            Logger.error(TAG, "upgrade destination too low with current version " + cur.toString() + " vs " + dest.toString());
            return VersionCheckResult.TARGET_VERSION_LOWER_THAN_SOURCE;
        }
        // Example: with prevContentInfo null and src equal to cur, the result is
        // VERSION_ACCEPTABLE. If a previous offer exists, the result depends on the state and on
        // that offer's target version.
        if (src.isDefault() || src.equals(cur)) {
            if (prevContentInfo != null) {
                try {
                    // A parse failure here is only logged. It leaves prevDestVersion null, which
                    // falls through to ALREADY_NOTIFIED.
                    prevDestVersion = Version.fromString(prevContentInfo.getVersion());
                } catch (IOException e) {
                    Logger.error(TAG, "OtaVersionCheckHandler.checkNewVersion failed: error parsing prevDestVersion version" + e);
                }
                Logger.debug(TAG, "prevDestVersion = " + prevDestVersion);
                // Example: while Querying, a previous target lower than the new one cancels the
                // old work. An equal or higher previous target, or any other state, yields
                // ALREADY_NOTIFIED.
                if (curState == State.Querying && prevDestVersion != null && prevDestVersion.lessThan(dest)) {
                    Logger.info(TAG, "OtaVersionCheckHandler.checkNewVersion: "
                            + "cleaning up old version " + prevDestVersion.toString() + " to give way for incoming higher version " + dest.toString());
                    return VersionCheckResult.VERSION_ACCEPTABLE_CANCEL_EXISTING;
                } else {
                    Logger.info(TAG, "OtaVersionCheckHandler.checkNewVersion: "
                            + "already working on version " + prevContentInfo.getVersion() + " with state " + curState);
                    return VersionCheckResult.ALREADY_NOTIFIED;
                }
            } else {
                return VersionCheckResult.VERSION_ACCEPTABLE;
            }
        }
        // Reached when src shares cur's family but is neither default nor equal to cur, so the
        // device is not on the offer's source build.
        Logger.error(TAG, "src is not current version and not default " + cur.toString() + " vs" + src.toString());
        return VersionCheckResult.SOURCE_VERSION_MISMATCH;
    }

}
