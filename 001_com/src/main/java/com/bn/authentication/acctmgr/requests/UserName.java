package com.bn.authentication.acctmgr.requests;

/**
 * A user's first and last name, either of which may be null.
 */
public class UserName
{
    private String mFirstName;
    private String mLastName;

    public UserName(String firstName, String lastName)
    {
        mFirstName = firstName;
        mLastName = lastName;
    }

    public String getFirstName()
    {
        return mFirstName;
    }

    public String getLastName()
    {
        return mLastName;
    }
}
