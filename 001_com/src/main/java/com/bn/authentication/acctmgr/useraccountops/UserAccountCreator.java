/*
 * Checks a set of account values from the server, stores them as device manager properties, and
 * announces the outcome with a registration-response broadcast. newAccount rejects the input
 * before writing anything if any required value is missing. The optional promotion and VOD values
 * may be null. Success broadcasts result 0. Failure broadcasts result 7 with a text code and
 * returns false. The protected fields keep the last stored values for subclasses.
 */
package com.bn.authentication.acctmgr.useraccountops;

import android.content.Context;
import android.content.Intent;

import com.bn.authentication.acctmgr.requests.AccountHash;
import com.bn.authentication.acctmgr.requests.AccountId;
import com.bn.authentication.acctmgr.requests.AuthToken;
import com.bn.authentication.acctmgr.requests.CustomerId;
import com.bn.authentication.acctmgr.requests.Email;
import com.bn.authentication.acctmgr.requests.UserName;
import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.util.AndroidUtils;

public class UserAccountCreator {
    protected String mToken;
    protected String mFirstName;
    protected String mLastName;
    protected Long mAcctId;
    protected String mCustId;
    protected String mEmail;
    protected String mVodAccountHash;
    protected String mVodDeviceToken;
    protected String mVodUserToken;

    private Context mContext;

    public UserAccountCreator(Context context) {
        mContext = context;
    }

    /**
     * Required: token, user name with both first and last name, account id, customer id and email.
     * Example: an Email whose toString is null makes isNullEmail true, so nothing is written,
     * result 7 is broadcast, and false is returned.
     */
    public boolean newAccount(
            AuthToken token, 
            UserName userName,
            AccountId accountId,
            CustomerId customerId,
            Email email, 
            String promotionOrNull,
            AccountHash vodAccountHash, 
            AuthToken vodDeviceToken, 
            AuthToken vodUserToken
            ) {

        if (isNullAuthToken(token) ||
                isNullUserName(userName) ||
                isNullAccountId(accountId) ||
                isNullCustomerId(customerId) ||
                isNullEmail(email)) {
            onError(7, "ESYS_BAD_ARGUMENTS");
            return false;
        }
        mToken = token.toString();
        mFirstName = userName.getFirstName(); 
        mLastName = userName.getLastName();
        mAcctId = accountId.getId(); 
        mCustId = customerId.toString();
        mEmail = email.toString();
        // VOD values are optional, and a missing wrapper becomes a null string rather than an
        // error.
        mVodAccountHash = vodAccountHash != null ? vodAccountHash.toString() : null;
        mVodDeviceToken = vodDeviceToken != null ? vodDeviceToken.toString() : null;
        mVodUserToken = vodUserToken != null ? vodUserToken.toString() : null;

        // All ten properties are written before onSuccess, so listeners to the broadcast find the
        // stored values already present.
        DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.authtoken",      mToken);
        DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.firstname",      mFirstName);
        DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.lastname",       mLastName);
        DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.accountid",      mAcctId.toString());
        DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.customerid",     mCustId);
        DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.email",          mEmail);
        // The promotion value is stored as given, including null.
        DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.promotion_or_null",   promotionOrNull);
        DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.vodaccounthash", mVodAccountHash);
        DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.voddevicetoken", mVodDeviceToken);
        DeviceManagerInterface.setDMProperty(mContext, "com.bn.authentication.acctmgr.user.vodusertoken",   mVodUserToken);

        onSuccess();

        return true;
    }

    /**
     * Protected so subclasses can change how failures are reported; by default the error becomes a
     * broadcast.
     */
    protected void onError(int firstErrorCode, String strErrorCode) {
        broadcastResult(firstErrorCode, strErrorCode);
    }

    protected void onSuccess() {
        broadcastResult(0, null);
    }

    /**
     * The "resultdesc" extra is added only when there is error text, so a success broadcast
     * carries just "result" set to 0.
     */
    private void broadcastResult(int result, String strError) {
        Intent intent = new Intent("com.bn.userauthenticator.USER_REGISTRATION_RESPONSE");
        intent.putExtra("result", result);
        if (strError != null) {
            intent.putExtra("resultdesc", strError);
        }

        AndroidUtils.sendBroadcastForO(mContext, intent);
    }

    /**
     * A wrapper whose string form is null counts as missing, the same as a null wrapper.
     */
    private boolean isNullAuthToken(AuthToken at) {
        return at == null || 
            at.toString() == null;
    }
    
    private boolean isNullUserName(UserName un) {
        if (un == null) {
            return true;
        }
        if (un.getFirstName() == null) {
            return true;
        }
        if (un.getLastName() == null) {
            return true;
        }
        return false;
    }

    /**
     * Only the wrapper is checked here, not the id value inside it.
     */
    private boolean isNullAccountId(AccountId id) {
        return id == null;
    }

    private static boolean isNullCustomerId(CustomerId in) {
        return in == null ||
            in.toString() == null;
    }

    private static boolean isNullEmail(Email in) {
        return in == null || 
            in.toString() == null;
    }
}
