/*
 * Wraps an email address string, which toString returns unchanged, possibly null.
 */
package com.bn.authentication.acctmgr.requests;

public class Email {
    private String mEmail;

    public Email(final String email) {
        mEmail = email;
    }

    @Override
    public String toString() {
        return mEmail;
    }
}
