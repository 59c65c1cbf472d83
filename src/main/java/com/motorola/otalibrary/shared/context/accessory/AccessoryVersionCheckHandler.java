/*
 * Decides whether incoming accessory content is a usable upgrade. checkNewVersion checks the
 * package size, parses the current and target versions into at most three numbers with
 * splitVersion, and compares them with isCurrentVersionLessThanTarget. When earlier content
 * exists, its version and state decide between replacing it and reporting it as already handled.
 */
package com.motorola.otalibrary.shared.context.accessory;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.State;
import com.motorola.otalibrary.shared.context.VersionCheckHandler;
import com.motorola.otalibrary.utils.Logger;

import java.util.Arrays;

public class AccessoryVersionCheckHandler extends VersionCheckHandler {

    /**
     * The dot is escaped because String.split takes a regular expression, in which a bare dot
     * matches any character.
     */
    private static final String REG_EXP = "\\.";

    @Override
    public VersionCheckResult checkNewVersion(final String currentVersion, final ContentInfo contentInfo, final ContentInfo previousContentInfo,
            final State contentState) {
        // Null input throws IllegalArgumentException; content that is not an AccessoryContentInfo
        // fails the cast below with ClassCastException.
        Preconditions.checkArgument(currentVersion != null && contentInfo != null, "currentVersion or contentInfo can't be null");

        AccessoryContentInfo p = (AccessoryContentInfo) contentInfo;
        String dst = p.getVersion();

        // Default result, returned unchanged when either version fails to parse.
        VersionCheckResult res = VersionCheckResult.FAILED_PROCESSING;

        // Size is checked before versions are parsed, so a zero or negative size wins over a
        // malformed version.
        if (p.getSize() <= 0) {
            Logger.error("OtaLibrary", "AccessoryVersionCheckHandler.checkNewVersion failed: size of package not proper");
            res = VersionCheckResult.INVALID_PACKAGE_SIZE;
            return res;
        }

        int[] currentVersionArray = null;
        int[] dstVersionArray = null;
        try {
            currentVersionArray = splitVersion(currentVersion);
            dstVersionArray = splitVersion(dst);
        } catch (NumberFormatException e) {
            Logger.error("OtaLibrary", "AccessoryVersionCheckHandler.checkNewVersion failed: error parsing received versions " + e);
            return res;
        }
        // Equal versions do not count as newer: current 1.2.3 against target 1.2.3 gives
        // TARGET_VERSION_LOWER_THAN_SOURCE.
        if (!isCurrentVersionLessThanTarget(currentVersionArray, dstVersionArray)) {
            Logger.error("OtaLibrary", "AccessoryVersionCheckHandler.checkNewVersion upgrade target version " + dst
                    + " too low, current version: " + currentVersion);
            res = VersionCheckResult.TARGET_VERSION_LOWER_THAN_SOURCE;
        } else if (previousContentInfo != null) {
            String oldDestVersion = null;
            int[] prevDestVersionArray = null;
            try {
                oldDestVersion = previousContentInfo.getVersion();
                prevDestVersionArray = splitVersion(oldDestVersion);
            } catch (NumberFormatException e) {
                Logger.error("OtaLibrary", "AccessoryVersionCheckHandler.checkNewVersion failed: error parsing prevDestVersion version" + e);
            }
            Logger.debug("OtaLibrary", "prevDestVersion = " + oldDestVersion);
            // Replacing needs both the Querying state and a strictly higher target than the
            // earlier content. Earlier 1.3 in Querying with target 1.4 gives
            // VERSION_ACCEPTABLE_CANCEL_EXISTING, while the same versions in any other state give
            // ALREADY_NOTIFIED.
            if (contentState == State.Querying && isCurrentVersionLessThanTarget(prevDestVersionArray, dstVersionArray)) {
                res = VersionCheckResult.VERSION_ACCEPTABLE_CANCEL_EXISTING;
                Logger.info("OtaLibrary", "AccessoryVersionCheckHandler.checkNewVersion: cleaning up old version " + oldDestVersion
                        + " to give way for incoming higher version " + dst);
            } else {
                res = VersionCheckResult.ALREADY_NOTIFIED;
                Logger.info("OtaLibrary", "AccessoryVersionCheckHandler.checkNewVersion: already working on version "
                        + previousContentInfo.getVersion() + " with state " + contentState);
            }
        } else {
            res = VersionCheckResult.VERSION_ACCEPTABLE;
        }

        return res;
    }

    // Compares up to three numeric components (major.minor.patch) of the two versions.
    private boolean isCurrentVersionLessThanTarget(final int[] currentVersionArray, int[] dstVersionArray) {
        // && binds tighter than ||, so each line is one alternative: a higher first part, or an
        // equal first and higher second part, or equal first two parts and a higher third. Current
        // 1.2.3 with target 1.3 matches the second line; current 1.2 with target 1.2.5 matches
        // none, because the third line needs three parts on both sides.
        return currentVersionArray.length >= 1 && dstVersionArray.length >= 1 && dstVersionArray[0] > currentVersionArray[0]
                || currentVersionArray.length > 1 && dstVersionArray.length > 1 && dstVersionArray[0] == currentVersionArray[0]
                        && dstVersionArray[1] > currentVersionArray[1]
                || (currentVersionArray.length > 2 && dstVersionArray.length > 2) && dstVersionArray[0] == currentVersionArray[0]
                && dstVersionArray[1] == currentVersionArray[1] && dstVersionArray[2] > currentVersionArray[2];
    }

    /**
     * Turns "1.2.3" into {1, 2, 3}. A null or empty string, more than three parts, or a part such
     * as "a" throws NumberFormatException.
     */
    private int[] splitVersion(final String Version) throws NumberFormatException {
        if (TextUtils.isEmpty(Version)) {
            throw new NumberFormatException("Version is null");
        }

        String[] versionStrings = Version.split(REG_EXP);
        if (versionStrings.length > 3) {
            throw new NumberFormatException("Version contains more than three elements " + Arrays.toString(versionStrings));
        }

        try {
            int result[] = new int[versionStrings.length];
            for (int i = 0; i < versionStrings.length; i++) {
                result[i] = Integer.parseInt(versionStrings[i]);
            }
            return result;
        } catch (NumberFormatException e) {
            throw e;
        }
    }
}
