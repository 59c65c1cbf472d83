/*
 * Checked exception that carries a message and signals that a download should be attempted again.
 */
package com.motorola.downloadservice.download;

public class RetryDownloadException extends Exception {

    private static final long serialVersionUID = 1L;

    public RetryDownloadException(String msg) {
        super(msg);
    }

}
