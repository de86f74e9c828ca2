/*
 * Reports an IO failure classified as a possibly recoverable transport problem, with the given
 * user code, or "IO" when that code is null.
 */
package com.lorvoro.cloudcall;

/** An IO error... */
public class IOClassifiableError extends ClassifiableError {

    private String userCode;

    public IOClassifiableError(String userCode) {
        this.userCode = userCode;
    }

    @Override
    public Classification classify() {
        return Classification.POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM;
    }

    @Override
    public String getUserCode() {
        if (userCode != null)
            return userCode;
        return "IO";
    }

}
