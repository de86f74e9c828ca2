/*
 * Requests a payment URL from the cloud and publishes the parsed reply as LiveData. The executor
 * builds a GPB "PaymentUrl" request with the token flag set and parses the returned bytes into a
 * PaymentUrlResponseV1. It then posts the DONE state, followed by the response. Errors are passed
 * to the shared cloud error handling.
 */
package com.lorvoro.app.oobe;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbAccount;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class SRedeemAccessCodeManageViewModel extends CloudRequestViewModel {

    private MutableLiveData<GpbAccount.PaymentUrlResponseV1> mResponse = new MutableLiveData();

    public SRedeemAccessCodeManageViewModel(Application app) {
        super(app);
    }

    public MutableLiveData<GpbAccount.PaymentUrlResponseV1> getPaymentUrl() {
        return mResponse;
    }

    @Override
    protected CloudRequestExecutor createCloudRequestExecutor(BnCloudRequestSvcManager requestSvcManager) {
        return new PaymentUrlExecutor(requestSvcManager);
    }


    private class PaymentUrlExecutor extends CloudRequestExecutor<GpbAccount.PaymentUrlResponseV1> {
        private PaymentUrlExecutor(BnCloudRequestSvcManager requestSvcManager) {
            super(requestSvcManager);
        }

        protected BnCloudRequest main_createRequest() {
            GpbAccount.PaymentUrlRequestV1.Builder getRequest = GpbAccount.PaymentUrlRequestV1.newBuilder();
            // This is the only field set; every other request field keeps its protobuf default.
            getRequest.setGetToken(true);
            // String.valueOf(1) gives the string "1", the same literal the credit card executors
            // pass directly.
            return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "PaymentUrl", String.valueOf(1),
                    getRequest.build().toByteArray(), 20, BnCloudRequest.Priority.DEFAULT);
        }

        protected GpbAccount.PaymentUrlResponseV1 binder_parseResponse(byte[] buffer) throws InvalidProtocolBufferException {
            // Malformed bytes make parseFrom throw InvalidProtocolBufferException, which this
            // method declares instead of handling.
            return GpbAccount.PaymentUrlResponseV1.parseFrom(buffer);
        }

        protected void main_processResponse(GpbAccount.PaymentUrlResponseV1 response) {
            // The state is posted before the response, so the DONE change is queued ahead of the
            // new data.
            mState.postValue(CloudRequestViewModel.State.DONE);
            mResponse.postValue(response);
        }

        protected void main_processError(CloudRequestError error) {
            errorDuringCloudInteraction(error);
        }
    }
}
