/*
 * An unchecked exception that carries an integer status, set when it is built and read back
 * through getStatus.
 */
package com.bn.nook.reader.lib.exceptions;

public class ExceptionCannotOpenBook extends RuntimeException {
    private final int mStatus;

    public ExceptionCannotOpenBook(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
