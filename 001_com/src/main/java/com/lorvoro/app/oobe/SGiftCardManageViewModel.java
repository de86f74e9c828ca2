/*
 * Fetches the account's gift cards through the cloud request service and exposes the reply as
 * LiveData. requery asks the request service for a handler, passing this model, and
 * createCloudRequestExecutor supplies the gift card executor for that request. On success the
 * executor releases the model, posts the DONE state and then posts the response. Errors go to the
 * shared cloud error handling.
 */
package com.lorvoro.app.oobe;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.app.giftcard.AbstractGetGiftCardExecutor;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class SGiftCardManageViewModel extends CloudRequestViewModel {

    /**
     * Holds nothing until a response arrives; the executor updates it with postValue, which may be
     * called from any thread.
     */
    private MutableLiveData<GpbPurchase.GetGiftCardResponseV1> mResponse = new MutableLiveData();

    public SGiftCardManageViewModel(Application app) {
        super(app);
    }

    public MutableLiveData<GpbPurchase.GetGiftCardResponseV1> getCardsData() {
        return mResponse;
    }


    protected CloudRequestExecutor createCloudRequestExecutor(BnCloudRequestSvcManager requestSvcManager) {
        return new GetGiftCardExecutor(requestSvcManager);
    }

    public void requery() {
        try {
            BnCloudRequestSvcManager.getRequestHandler(getApplication(),this);

        } catch (ServiceUnavailableException e) {
            e.printStackTrace();
            // When the request service cannot be reached, no request is made and the model takes
            // its fatal error path.
            doneFatalError();
        }
    }

    private class GetGiftCardExecutor extends AbstractGetGiftCardExecutor {
        private GetGiftCardExecutor(BnCloudRequestSvcManager requestSvcManager) {
            super(requestSvcManager);
        }

        protected void main_processResponse(GpbPurchase.GetGiftCardResponseV1 response) {
            // The model is released before anything is posted, and DONE is queued ahead of the
            // data it describes.
            SGiftCardManageViewModel.this.release();
            mState.postValue(CloudRequestViewModel.State.DONE);
            mResponse.postValue(response);
        }

        protected void main_processError(CloudRequestError error) {
           errorDuringCloudInteraction(error);
        }
    }
}
