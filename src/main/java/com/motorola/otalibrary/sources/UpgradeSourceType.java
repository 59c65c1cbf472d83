/*
 * Enumerates upgrade source kinds; UpgradeSources keys its registry by these.
 */
package com.motorola.otalibrary.sources;

public enum UpgradeSourceType {
    upgrade
}
