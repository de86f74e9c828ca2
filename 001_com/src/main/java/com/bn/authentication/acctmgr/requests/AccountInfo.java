/*
 * Holds an account's email, customer id and first and last names. All four are set by the
 * constructor and only read afterwards through getters. An instance travels inside a
 * create-account RequestInfo.
 */
package com.bn.authentication.acctmgr.requests;

public class AccountInfo
{
    private Email      mEmail;
    private CustomerId mCustomerId;
    private String     mFirstName;
    private String     mLastName;


    public AccountInfo(Email email, CustomerId customerId, String firstName, String lastName, AccountId accountId)
    {
        mEmail = email;
        mCustomerId = customerId;
        mFirstName = firstName;
        mLastName = lastName;
    }

    public Email getEmail()
    {
        return mEmail;
    }

    public CustomerId getCustomerId()
    {
        return mCustomerId;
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
