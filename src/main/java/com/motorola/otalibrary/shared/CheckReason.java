package com.motorola.otalibrary.shared;

/**
 * Example: POLLING.value() gives "polling".
 */
public enum CheckReason {
	NOTIFICATION, OTHER, POLLING, SETUP, USER;

	/**
	 * @return value in a lowercase string.
	 */
	public String value() {
		return name().toLowerCase();
	}
}
