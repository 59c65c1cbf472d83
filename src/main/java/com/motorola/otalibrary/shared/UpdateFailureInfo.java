/*
 * Holds a failure code and a free-text reason as plain settable fields. Both are null until set,
 * and nothing ties the reason to the code.
 */
package com.motorola.otalibrary.shared;

/**
 * Why an update ended without success: who cancelled it, or an internal error, with a free text.
 */
public class UpdateFailureInfo {
    public enum FailureCode {
        UPDATE_CANCELLED_BY_CLIENT,
        UPDATE_CANCELLED_BY_USER,
        UPDATE_CANCELLED_BY_SERVER,
        INTERNAL_ERROR
    }

    private FailureCode failureCode;
    private String failureReason;

    public FailureCode getFailureCode() {
        return failureCode;
    }

    public void setFailureCode(FailureCode failureCode) {
        this.failureCode = failureCode;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
