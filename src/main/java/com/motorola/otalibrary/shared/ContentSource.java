/*
 * Says where update content comes from; CheckResponse defaults to OTA.
 */
package com.motorola.otalibrary.shared;

public enum ContentSource {
	D2D, OTA, SDCARD
};
