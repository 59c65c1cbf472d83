package com.motorola.otalibrary.shared;

import com.google.common.base.Preconditions;

/**
 * Device Id
 */
public class DeviceId {
	public static int MAX_LENGTH = 255;

	/**
	 * Constructs a DeviceId from an integer
	 * 
	 * @param value
	 */
	public DeviceId(int value) {
		// Uses the decimal text, e.g. -5 becomes "-5". At most 11 chars, so both checks always
		// pass.
		this(Integer.toString(value));
	}

	/**
	 * Constructs a DeviceId from a String.
	 * 
	 * @param value
	 *            non-empty String of at most MAX_LENGTH characters
	 * @throws IllegalArgumentException .
	 */
	public DeviceId(String value) throws IllegalArgumentException {
		// Null and empty are rejected first, so the length check never sees null.
		Preconditions.checkArgument(value != null && !value.isEmpty(), "value cannot be null or empty");
		// Counts String.length() chars: 255 passes, 256 throws.
		Preconditions.checkArgument(value.length() <= MAX_LENGTH,
				"value cannot be more than %s bytes long", MAX_LENGTH);
		this.value = value;
	}
	
	/**
	 * @return String representing the Device Id
	 */
	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "DeviceId: " + value;
	}

    private String value;

}
