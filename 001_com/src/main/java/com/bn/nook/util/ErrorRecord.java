/*
 * A plain holder of one error's code and description. Both are strings that stay null until their
 * setters run, and nothing checks or formats them.
 */
package com.bn.nook.util;

/**
 * One error that the reader reports: its code and description.
 */
public class ErrorRecord {
    private String errorCode;
    private String errorDescription;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
