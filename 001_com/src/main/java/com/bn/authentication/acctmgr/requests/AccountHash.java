/*
 * Wraps a hash string; toString returns it unchanged.
 */
package com.bn.authentication.acctmgr.requests;

public class AccountHash
{
    private String mHash;

    public AccountHash(String hash)
    {
        mHash = hash;
    }

    public String toString()
    {
        return mHash;
    }
}
