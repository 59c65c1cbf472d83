/*
 * Base type for per-context version checks. Each check compares incoming content with the current
 * version and with any earlier content and its state, and answers with one VersionCheckResult.
 * Each result carries a fixed human-readable description.
 */
package com.motorola.otalibrary.shared.context;

import com.motorola.otalibrary.shared.ContentInfo;
import com.motorola.otalibrary.shared.State;

public abstract class VersionCheckHandler {

    /**
     * Going by their descriptions, VERSION_ACCEPTABLE and VERSION_ACCEPTABLE_CANCEL_EXISTING mark
     * a passed check, and every other value marks a rejection or an error.
     */
    public enum VersionCheckResult {
        ALREADY_NOTIFIED("Already working on content with same target version"),
        FINGERPRINT_MISMATCH("Fingerprint Mismatch"),
        FAILED_PROCESSING("Internal error while handling new version"),
        INVALID_PACKAGE_SIZE("Package size in content info is invalid"),
        SOURCE_VERSION_MISMATCH("src is not current version and not default"),
        TARGET_VERSION_LOWER_THAN_SOURCE("upgrade destination too low with current version"),
        VERSION_ACCEPTABLE("Version check passed"),
        VERSION_ACCEPTABLE_CANCEL_EXISTING("Version check passed, cancel existing version"),
        ;

        private String description;

        private VersionCheckResult(final String description) {
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }
    }

    /**
     * previousContentInfo and contentState describe content already in progress;
     * AccessoryVersionCheckHandler treats a null previousContentInfo as no earlier content.
     */
    public abstract VersionCheckResult checkNewVersion(String currentVersion, ContentInfo contentInfo, ContentInfo previousContentInfo,
            State contentState);

}
