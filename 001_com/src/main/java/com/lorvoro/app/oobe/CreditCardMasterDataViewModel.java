/*
 * Loads the credit card master data (card types, countries, states) through the shared cloud view
 * model flow. Once the service connects, the base class runs the executor made here. On success it
 * posts the response to getMasterData and then DONE; errors go through
 * errorDuringCloudInteraction.
 */
package com.lorvoro.app.oobe;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.app.oobe.creditcard.CreditCardMasterDataExecuter;
import com.lorvoro.app.oobe.creditcard.ICreditCardMasterDataHandler;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class CreditCardMasterDataViewModel extends CloudRequestViewModel {

    private MutableLiveData<GpbPurchase.CCMasterDataResponseV1> mResponse = new MutableLiveData<>();

    public CreditCardMasterDataViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<GpbPurchase.CCMasterDataResponseV1> getMasterData() {
        return mResponse;
    }

    @Override
    protected CloudRequestExecutor createCloudRequestExecutor(BnCloudRequestSvcManager bncrSvcMgr) {
        return new CreditCardMasterDataExecuter(bncrSvcMgr, new ICreditCardMasterDataHandler() {
            @Override
            public void processResponse(final GpbPurchase.CCMasterDataResponseV1 response) {
                // Posted before DONE so an observer reacting to DONE can already read the data
                // from getMasterData.
                mResponse.postValue(response);
                mState.postValue(State.DONE);
            }

            @Override
            public void processError(final CloudRequestError error) {
                errorDuringCloudInteraction(error);
            }
        });
    }
}
