/*
 * Loads the account's stored payment methods from the cloud and passes the result to a handler. An
 * empty PaymentMethodsRequestV1 is sent as a GPB "GetAccountCCs" request, and null responses are
 * permitted. A null buffer is turned into an empty PaymentMethodsResponseV1, so the handler gets a
 * response object instead of null.
 */
package com.lorvoro.app.oobe.creditcard;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbPurchase;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class GetAccountCreditCardExecutor extends CloudRequestExecutor<GpbPurchase.PaymentMethodsResponseV1> {

    /**
     * Package-private and may be null; when it is null, both callbacks drop the result.
     */
    IGetAccountCreditCardHandler mHandler;

    public GetAccountCreditCardExecutor(BnCloudRequestSvcManager requestSvcManager,
                                        IGetAccountCreditCardHandler handler) {
        super(requestSvcManager);
        // Set in the constructor, before any request is built, so it applies to the first call.
        setAllowNullResponse(true);
        mHandler = handler;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetAccountCCs",
                "1", GpbPurchase.PaymentMethodsRequestV1.newBuilder().build().toByteArray(), 20, BnCloudRequest.Priority.DEFAULT);
    }

    protected GpbPurchase.PaymentMethodsResponseV1 binder_parseResponse(byte[] buffer) throws InvalidProtocolBufferException {
        // A null buffer yields an empty message. The handler then sees a response with no payment
        // methods rather than a null value or a parse error.
        return buffer == null ? GpbPurchase.PaymentMethodsResponseV1.newBuilder().build() : GpbPurchase.PaymentMethodsResponseV1.parseFrom(buffer);
    }

    @Override
    protected void main_processResponse(GpbPurchase.PaymentMethodsResponseV1 response) {
        if(mHandler != null)
            mHandler.processResponse(response);
    }

    @Override
    protected void main_processError(CloudRequestError error) {
        if(mHandler != null)
            mHandler.processError(error);
    }
}
