/*
 * Builds the create-account cloud request and parses its response. sendRequest stores the password
 * and security question and answer, then passes account and device info and the client callback to
 * the base class's doSendRequest. When the request is built, makeRequestImpl converts account and
 * device to protobuf messages, adds an encrypted device value with its random number, and tags the
 * body "EndpointCreateAccount" version "1". The inner callback handler stores the returned
 * account, account token, first promotion and the device and user partner tokens. The stored
 * password and security fields must be set by sendRequest before the request is built.
 */
package com.bn.authentication.acctmgr.requests;

import android.content.Context;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;
import com.bn.nook.cloud.iface.Log;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public class CreateAccountRequestHandler extends CreateOrRegisterAccountRequestHandlerBase
{
    /**
     * Copied from RequestInfo by sendRequest and read only when the request message is built.
     */
    private String mPassword;
    private int    mSecurityQuestionId;
    private String mSecurityAnswer;

    /**
     * Response parser that createCloudCallbackHandlerImpl supplies to the base flow.
     */
    private class CloudCallbackHandler extends CloudCallbackHandlerBase
    {
        /**
         * Returns true only when parsing succeeds and there are exactly two partner tokens, one
         * typed DEVICE and one typed USER, in either order; account, token and promotion are
         * stored even if the token check then fails.
         */
        protected boolean extractResponseImpl(byte[] dataBuffer)
        {
            GpbAccount.CreateAccountResponseV1 response = extractResponseFromBytes(dataBuffer);

            if (response == null) {
                Log.d("AccountManager", "extractResponseImpl() - Exit: response == null => returing [false]");
                return false;
            }

            mAccount = response.getAccount();
            mAccountToken = response.getAccountToken();
            // Only the first promotion is kept; with none, the field is set to null.
            mPromotionOrNull = response.getPromotionsCount() > 0 ? response.getPromotions(0) : null;

            /*
             * Set partner tokens
             */
            boolean valid = false;

            // Example: tokens typed USER then DEVICE take the second branch, so the device token
            // comes from index 1 and the user token from index 0; a count of 1 or 3, or two tokens
            // of the same type, returns false.
            if (response.getPartnerTokenCount() == 2) {
                GpbAccount.PartnerTokenV1 token1 = response.getPartnerToken(0);
                GpbAccount.PartnerTokenV1 token2 = response.getPartnerToken(1);

                if (token1.getTokenType().equals("DEVICE") && token2.getTokenType().equals("USER")) {
                    mVodDeviceToken = token1;
                    mVodUserToken = token2;
                    valid = true;
                }
                else if (token1.getTokenType().equals("USER") && token2.getTokenType().equals("DEVICE")) {
                    mVodDeviceToken = token2;
                    mVodUserToken = token1;
                    valid = true;
                }
                else {
                    Log.d("AccountManager", "Invalid partnerTokens");
                }
            }
            else {
                Log.d("AccountManager", "Invalid partnerToken count");
            }

            return valid;
        }

        /**
         * Returns null for a null buffer or a parse failure; the failure is logged at debug level.
         */
        private GpbAccount.CreateAccountResponseV1 extractResponseFromBytes(byte[] dataBuffer)
        {
            GpbAccount.CreateAccountResponseV1 response = null;
            if (dataBuffer != null) {
                try {
                    response = GpbAccount.CreateAccountResponseV1.parseFrom(dataBuffer);
                }
                catch (InvalidProtocolBufferException e) {
                    Log.d("AccountManager", "Error processing response", e);
                }
            }
            return response;
        }
    }

    /**
     * Bundle of everything the client supplies for account creation, unpacked by sendRequest.
     */
    public static class RequestInfo
    {
        private AccountInfo mAccountInfo;
        private DeviceInfo  mDeviceInfo;
        private String      mPassword;
        private int         mSecurityQuestionId;
        private String      mSecurityAnswer;

        public RequestInfo(AccountInfo accountInfo, DeviceInfo deviceInfo, String password, int securityQuestionId, String securityAnswer)
        {
            mAccountInfo = accountInfo;
            mDeviceInfo = deviceInfo;
            mPassword = password;
            mSecurityQuestionId = securityQuestionId;
            mSecurityAnswer = securityAnswer;
        }

        public AccountInfo getAccountInfo()
        {
            return mAccountInfo;
        }

        public DeviceInfo getDeviceInfo()
        {
            return mDeviceInfo;
        }

        public String getPassword()
        {
            return mPassword;
        }

        public int getSecurityQuestionId()
        {
            return mSecurityQuestionId;
        }

        public String getSecurityAnswer()
        {
            return mSecurityAnswer;
        }
    }

    public CreateAccountRequestHandler(Context context)
    {
        super(context);
    }

    /**
     * Stores the password and security fields before handing account and device info and the
     * client callback to doSendRequest.
     */
    public void sendRequest(RequestInfo requestInfo, ICallbackHandler cbHandler)
    {
        mPassword = requestInfo.getPassword();
        mSecurityQuestionId = requestInfo.getSecurityQuestionId();
        mSecurityAnswer = requestInfo.getSecurityAnswer();
        doSendRequest(requestInfo.getAccountInfo(), requestInfo.getDeviceInfo(), cbHandler);
    }

    protected CloudCallbackHandlerBase createCloudCallbackHandlerImpl()
    {
        return new CloudCallbackHandler();
    }

    protected MessageLite makeRequestImpl()
    {
        // Convert from client data Object to GPB format
        GpbCommons.AccountV1 accountV1 = GpbMessageUtil.toAccountV1(getAccountInfo());
        GpbCommons.DeviceV1 deviceV1 = GpbMessageUtil.toDeviceV1(getDeviceInfo());

        // Encrypting the device info yields a random number and an encrypted string; a null result
        // means no request is built.
        GpbMessageUtil.EncryptionResult encResult = GpbMessageUtil.encryptDeviceInfo(getContext(), getDeviceInfo());
        if (encResult == null) {
            // Encryption error
            Log.d("AccountManager", "makeRequestImpl() - Exit: GpbMessageUtil.encryptDeviceInfo() failed => returning null");
            return null;
        }

        // The random number is sent as a decimal string in userRand, next to the encrypted value
        // in userHash.
        String userRand = Integer.toString(encResult.getRandomNumber());
        String userHash = encResult.getEncryption();

        GpbAccount.CreateAccountRequestV1.Builder builder = GpbAccount.CreateAccountRequestV1.newBuilder();
        builder.setAccount(accountV1);
        builder.setDevice(deviceV1);
        builder.setPassword(getPassword());
        builder.setSecurityQuestionId(getSequrityQuestionId());
        builder.setSecurityAnswer(getSecurityAnswer());
        builder.setUserRand(userRand);
        builder.setUserHash(userHash);

        return builder.build();
    }

    private String getPassword()
    {
        return mPassword;
    }

    private int getSequrityQuestionId()
    {
        return mSecurityQuestionId;
    }

    private String getSecurityAnswer()
    {
        return mSecurityAnswer;
    }

    /**
     * Endpoint name that, with version "1", tags the serialized body in the cloud request.
     */
    protected String getMessageTypeImpl()
    {
        return "EndpointCreateAccount";
    }

    protected String getMessageVersionImpl()
    {
        return "1";
    }
}
