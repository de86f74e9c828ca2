/*
 * Unchecked exception that carries an integer status code, set once at construction, and reports
 * it as both its message and its string form, e.g. "status: 3".
 */
package com.bn.nook.reader.exceptions;

public class ExceptionCannotOpenBook extends RuntimeException {

    private final int mStatus;

    public ExceptionCannotOpenBook(int status) {
        super();
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String getMessage() {
        return toString();
    }

    @Override
    public String toString() {
        return "status: " + getStatus();
    }
}
