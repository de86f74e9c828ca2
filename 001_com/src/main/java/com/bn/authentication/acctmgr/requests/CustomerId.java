/*
 * Wraps a customer id string, which toString returns unchanged, possibly null.
 */
package com.bn.authentication.acctmgr.requests;

public class CustomerId {
    private String mId;

    public CustomerId(final String id) {
        mId = id;
    }

    @Override
    public String toString() {
        return mId;
    }
}
