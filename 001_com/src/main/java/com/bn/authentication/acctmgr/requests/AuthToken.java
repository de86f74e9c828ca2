/*
 * Wraps an authentication token string; toString returns the token itself.
 */
package com.bn.authentication.acctmgr.requests;

public class AuthToken
{
    private String mToken;

    public AuthToken(String token)
    {
        mToken = token;
    }

    public String toString()
    {
        return mToken;
    }
}
