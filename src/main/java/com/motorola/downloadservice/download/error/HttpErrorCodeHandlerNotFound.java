/*
 * Raised when no handler is registered for an HTTP error code; the message includes that code.
 */
package com.motorola.downloadservice.download.error;

public class HttpErrorCodeHandlerNotFound extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpErrorCodeHandlerNotFound(int errCode) {
        super("Error Code :" + errCode + " does not have registered error handler");
    }

}
