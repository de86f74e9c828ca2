/*
 * Registers an account on a device. It collects account, device and password data, builds the
 * registration protobuf request, and parses the cloud's reply. sendRequest stores the password and
 * hands everything else to the base class, which starts the request. makeRequestImpl builds the
 * message from the stored data plus the encrypted serial and model. The inner response handler
 * parses the reply bytes and fills the shared account, token, promotion and partner-token fields
 * that the base class reports to the client.
 */
package com.bn.authentication.acctmgr.requests;

import android.content.Context;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.account.GpbAccount;
import com.bn.nook.cloud.iface.Log;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public class RegisterAccountDeviceRequestHandler extends CreateOrRegisterAccountRequestHandlerBase {
    /**
     * Set by sendRequest before the request starts and read when the message is built.
     */
    private String mPassword;

    public RegisterAccountDeviceRequestHandler(Context applicationContext) {
        super(applicationContext);
    }

    public void sendRequest(final RequestInfo requestInfo, CreateOrRegisterAccountRequestHandlerBase.ICallbackHandler callbackHandler) {
        // Stored before doSendRequest, which starts the request, so the password is in place for
        // makeRequestImpl.
        mPassword = requestInfo.getPassword();
        doSendRequest(requestInfo.getAccountInfo(), requestInfo.getDeviceInfo(), callbackHandler);
    }

    @Override
    protected CreateOrRegisterAccountRequestHandlerBase.CloudCallbackHandlerBase createCloudCallbackHandlerImpl() {
        return new CloudCallbackHandler();
    }

    /**
     * Returns null, building no message, when the device data cannot be encrypted. The random
     * number is sent as decimal text, e.g. -123 becomes "-123", next to the ciphertext that embeds
     * it.
     */
    @Override
    protected MessageLite makeRequestImpl() {
        GpbCommons.AccountV1 account = GpbMessageUtil.toAccountV1(getAccountInfo());
        GpbCommons.DeviceV1 device = GpbMessageUtil.toDeviceV1(getDeviceInfo());

        GpbMessageUtil.EncryptionResult encryptionResult = GpbMessageUtil.encryptDeviceInfo(getContext(), getDeviceInfo());
        if (null == encryptionResult)
            return null;
        String userRand = Integer.toString(encryptionResult.getRandomNumber());
        String userHash = encryptionResult.getEncryption();

        GpbAccount.RegisterAccountDeviceRequestV1.Builder builder = GpbAccount.RegisterAccountDeviceRequestV1.newBuilder();
        builder.setAccount(account);
        builder.setDevice(device);
        builder.setPassword(getPassword());
        builder.setUserRand(userRand);
        builder.setUserHash(userHash);

        return builder.build();
    }

    private String getPassword() {
        return mPassword;
    }

    @Override
    protected String getMessageTypeImpl() {
        // Message type name passed to the base class, alongside version "1".
        return "EndpointRegisterAccount";
    }

    @Override
    protected String getMessageVersionImpl() {
        return "1";
    }

    private class CloudCallbackHandler extends CreateOrRegisterAccountRequestHandlerBase.CloudCallbackHandlerBase {
        private CloudCallbackHandler() {
        }

        /**
         * Succeeds only if the reply parses and carries exactly two partner tokens, one typed
         * DEVICE and one USER, in either order. For example, [USER, DEVICE] puts token 1 in the
         * device slot and token 0 in the user slot. Account, token and promotion are stored before
         * the token check, so they stay set even when the check fails.
         */
        @Override
        protected boolean extractResponseImpl(byte[] bytes) {
            boolean success = false;
            GpbAccount.RegisterAccountDeviceResponseV1 cloudResponse = extractResponseFromBytes(bytes);
            if (null == cloudResponse)
                return false;

            mAccount = cloudResponse.getAccount();

            mAccountToken = cloudResponse.getAccountToken();

            // Only the first promotion is kept; if there are none, the field is null.
            mPromotionOrNull = (0 < cloudResponse.getPromotionsCount()) ? cloudResponse.getPromotions(0) : null;

            // Any other count, such as 1 or 3, is logged and leaves success false.
            if (2 == cloudResponse.getPartnerTokenCount()) {
                GpbAccount.PartnerTokenV1 token0 = cloudResponse.getPartnerToken(0);
                GpbAccount.PartnerTokenV1 token1 = cloudResponse.getPartnerToken(1);
                if (token0.getTokenType().equals("DEVICE") && token1.getTokenType().equals("USER")) {
                    mVodDeviceToken = token0;
                    mVodUserToken = token1;
                } else if (token0.getTokenType().equals("USER") && token1.getTokenType().equals("DEVICE")) {
                    mVodDeviceToken = token1;
                    mVodUserToken = token0;
                } else {
                    // Two tokens that do not form a DEVICE/USER pair, e.g. [DEVICE, DEVICE], fail
                    // here.
                    Log.d("AccountManager", "Invalid partnerTokens");
                    return false;
                }

                success = true;
            } else {
                Log.d("AccountManager", "Invalid partnerToken count");
            }
            return success;
        }

        /**
         * Returns null for null input or for bytes that are not a valid message, logging the parse
         * error.
         */
        private GpbAccount.RegisterAccountDeviceResponseV1 extractResponseFromBytes(byte[] bytes) {
            GpbAccount.RegisterAccountDeviceResponseV1 cloudResponse = null;
            if (null != bytes) {
                try {
                    cloudResponse = GpbAccount.RegisterAccountDeviceResponseV1.parseFrom(bytes);
                } catch (InvalidProtocolBufferException e) {
                    Log.d("AccountManager", "Error processing response", e);
                }
            }
            return cloudResponse;
        }
    }

    /**
     * Carries the three inputs of one registration into sendRequest.
     */
    public static class RequestInfo {
        private AccountInfo mAccountInfo;
        private DeviceInfo mDeviceInfo;
        private String mPassword;

        public RequestInfo(AccountInfo accountInfo, DeviceInfo deviceInfo, String password) {
            mAccountInfo = accountInfo;
            mDeviceInfo = deviceInfo;
            mPassword = password;
        }

        public AccountInfo getAccountInfo() {
            return mAccountInfo;
        }

        public DeviceInfo getDeviceInfo() {
            return mDeviceInfo;
        }

        public String getPassword() {
            return mPassword;
        }
    }
}
