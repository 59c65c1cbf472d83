/*
 * Checked exception for an HTTP header that could not be understood; it carries only a message.
 */
package com.motorola.downloadservice.download;

public class MalformedHttpHeaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedHttpHeaderException(String msg) {
        super(msg);
    }
}
