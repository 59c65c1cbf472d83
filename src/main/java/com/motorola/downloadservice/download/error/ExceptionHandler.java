/*
 * Handler that is given an exception and returns a boolean result of handling it.
 */
package com.motorola.downloadservice.download.error;

public interface ExceptionHandler {
    boolean handleException(Exception e);
}
