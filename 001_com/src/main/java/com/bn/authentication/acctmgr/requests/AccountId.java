/*
 * Holds a numeric account id, read back through getId.
 */
package com.bn.authentication.acctmgr.requests;

public class AccountId
{
    private long mId;

    public AccountId(long id)
    {
        mId = id;
    }

    public long getId()
    {
        return mId;
    }
}
