/*
 * Drives one create-or-register account call to the cloud and turns the reply into a single client
 * callback. doSendRequest stores the account data, the device data and the client callback, asks
 * the subclass for a response handler, then starts the inherited request. A subclass supplies that
 * handler through createCloudCallbackHandlerImpl. The handler's fields are filled from the cloud
 * reply and read back here when the outcome is reported. Both outcome paths reach the client
 * through the same twelve-argument handle call: success true with the values set, or false with
 * only the error code and sub-code.
 */
package com.bn.authentication.acctmgr.requests;

import android.content.Context;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;

public abstract class CreateOrRegisterAccountRequestHandlerBase extends AbstractRequestHandler {
    /**
     * Client callback given to doSendRequest; it is null until then, so neither notify method may
     * run before a request is sent.
     */
    private ICallbackHandler mClientCallbackHandler;
    /**
     * Built fresh by each doSendRequest and returned to the superclass by
     * getCloudCallbackHandlerImpl.
     */
    private CloudCallbackHandlerBase mCloudCallbackHandler;
    protected AccountInfo mAccountInfo;
    protected DeviceInfo mDeviceInfo;


    public CreateOrRegisterAccountRequestHandlerBase(Context context) {
        super(context);
        mClientCallbackHandler = null;
        mCloudCallbackHandler = null;
        mAccountInfo = null;
        mDeviceInfo = null;
    }

    /**
     * The fields are set before sendRequest runs because subclasses build the outgoing message
     * from getAccountInfo and getDeviceInfo, and the handler must exist for
     * getCloudCallbackHandlerImpl. Calling this again replaces all four fields, including the
     * response handler.
     */
    protected void doSendRequest(AccountInfo accountInfo, DeviceInfo deviceInfo, ICallbackHandler callbackHandler) {
        mAccountInfo = accountInfo;
        mDeviceInfo = deviceInfo;
        mClientCallbackHandler = callbackHandler;
        mCloudCallbackHandler = createCloudCallbackHandler();

        sendRequest();
    }

    protected AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    protected DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    private CloudCallbackHandlerBase createCloudCallbackHandler() {
        return createCloudCallbackHandlerImpl();
    }

    /**
     * On failure only the codes are passed on. On success each value is read from the response
     * handler. The partner tokens are wrapped even when absent, so the client then gets an
     * AuthToken holding null rather than a null argument.
     */
    @Override
    protected void notifyClientCloudServiceResponseImpl(String errorCode, final String errorSubCode) {
        if (null != errorCode) {
            mClientCallbackHandler.handle(false, errorCode, errorSubCode, null,
                    null, null, null, null, null, null, null, null);
        } else {
            GpbCommons.AccountV1 account = mCloudCallbackHandler.getAccount();

            GpbCommons.AuthTokenV1 accountToken = mCloudCallbackHandler.getAccountToken();

            String promotionOrNull = mCloudCallbackHandler.getPromotionOrNull();

            GpbAccount.PartnerTokenV1 vodDeviceToken = mCloudCallbackHandler.getVodDeviceToken();
            GpbAccount.PartnerTokenV1 vodUserToken = mCloudCallbackHandler.getVodUserToken();

            mClientCallbackHandler.handle(
                    true, null, null,
                    new AuthToken(accountToken.getToken()),
                    new UserName(account.getFirstName(), account.getLastName()),
                    new AccountId(account.getAccountid()),
                    new CustomerId(account.getCustid()),
                    new Email(account.getEmail()),
                    promotionOrNull,
                    new AccountHash(account.getAccountHash()),
                    new AuthToken(((null != vodDeviceToken) ? vodDeviceToken.getToken() : null)),
                    new AuthToken(((null != vodUserToken) ? vodUserToken.getToken(): null)));
        }
    }

    @Override
    protected void notifyClientNoCloudServiceImpl() {
        // The status code from the response handler becomes the error code string, e.g. 7 becomes
        // "7", and is paired with a fixed sub-code.
        String errorCode = Integer.toString(mCloudCallbackHandler.getStatus().errorCode());
        mClientCallbackHandler.handle(
                false,
                errorCode,
                "Cloud Service Not Available",
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    @Override
    protected AbstractRequestHandler.AbstractCloudCallbackHandler getCloudCallbackHandlerImpl() {
        return mCloudCallbackHandler;
    }

    protected abstract CloudCallbackHandlerBase createCloudCallbackHandlerImpl();

    /**
     * Receives the outcome; on failure every argument after errorSubCode is null.
     */
    public interface ICallbackHandler {
        void handle(boolean success, String errorCode, String errorSubCode, AuthToken authToken,
                    UserName userName, AccountId accountId, CustomerId customerId, Email email,
                    String promotionOrNull, AccountHash accountHash, AuthToken vodDeviceToken, AuthToken vodUserToken);
    }

    /**
     * Holds the parsed reply: a subclass fills these protected fields while extracting the
     * response, and notifyClientCloudServiceResponseImpl reads them through the getters. As an
     * inner class, each instance belongs to one handler.
     */
    protected abstract class CloudCallbackHandlerBase extends AbstractRequestHandler.AbstractCloudCallbackHandler {
        protected GpbCommons.AccountV1 mAccount;
        protected GpbCommons.AuthTokenV1 mAccountToken;
        protected String mPromotionOrNull;
        protected GpbAccount.PartnerTokenV1 mVodDeviceToken;
        protected GpbAccount.PartnerTokenV1 mVodUserToken;

        protected CloudCallbackHandlerBase() {
        }

        public GpbCommons.AccountV1 getAccount() {
            return mAccount;
        }

        public GpbCommons.AuthTokenV1 getAccountToken() {
            return mAccountToken;
        }

        public String getPromotionOrNull() {
            return mPromotionOrNull;
        }

        public GpbAccount.PartnerTokenV1 getVodDeviceToken() {
            return mVodDeviceToken;
        }

        public GpbAccount.PartnerTokenV1 getVodUserToken() {
            return mVodUserToken;
        }

    }
}
