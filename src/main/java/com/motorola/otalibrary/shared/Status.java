/*
 * Outcome held by ContentUpdateStatus: either FAILED or SUCCESS.
 */
package com.motorola.otalibrary.shared;

public enum Status {
	FAILED, SUCCESS;
}
