/*
 * Fetches credit card master data from the cloud and forwards the outcome to a handler. It sends
 * an empty CCMasterDataRequestV1 as a GPB "CCMasterData" request and parses the reply bytes into a
 * CCMasterDataResponseV1. The handler given at construction then receives either that response or
 * the request error.
 */
package com.lorvoro.app.oobe.creditcard;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbPurchase;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class CreditCardMasterDataExecuter extends CloudRequestExecutor<GpbPurchase.CCMasterDataResponseV1> {

    /**
     * May be null; in that case both callbacks silently drop the result.
     */
    private ICreditCardMasterDataHandler mHandler;

    public CreditCardMasterDataExecuter(BnCloudRequestSvcManager requestSvcManager,
                                        ICreditCardMasterDataHandler handler){
        super(requestSvcManager);
        mHandler = handler;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        // The request message has no fields set, so its serialized body is an empty byte array.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "CCMasterData",
                "1", GpbPurchase.CCMasterDataRequestV1.newBuilder().build().toByteArray(), 20, BnCloudRequest.Priority.DEFAULT);
    }

    @Override
    protected GpbPurchase.CCMasterDataResponseV1 binder_parseResponse(byte[] buffer) throws InvalidProtocolBufferException {
        return GpbPurchase.CCMasterDataResponseV1.parseFrom(buffer);
    }

    @Override
    protected void main_processResponse(GpbPurchase.CCMasterDataResponseV1 response) {
        if(mHandler != null)
            mHandler.processResponse(response);
    }

    @Override
    protected void main_processError(CloudRequestError error) {
        if(mHandler != null)
            mHandler.processError(error);
    }
}
