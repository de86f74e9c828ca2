/*
 * Abstract activity base that sends a credit card master data cloud request and hands the result
 * back to the activity that started it. createRequest wraps the service in an executor whose
 * handler releases the service on success, then, unless the activity is already finishing, closes
 * this child activity with RESULT_OK and the response bytes. Failures are passed to
 * onRequestError, and the error handler used is a SilentErrorHandler.
 */
package com.lorvoro.app.oobe;

import android.app.Activity;

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.app.oobe.creditcard.CreditCardMasterDataExecuter;
import com.lorvoro.app.oobe.creditcard.ICreditCardMasterDataHandler;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.cloudcall.HandleErrorsCloudCallActivity;

// generic handling of async CC master data request.
public abstract class CreditCardMasterData extends HandleErrorsCloudCallActivity {

    @Override
    protected CloudRequestExecutor createRequest(CloudRequestService service) {
        return new CreditCardMasterDataExecuter(service, new ICreditCardMasterDataHandler() {
            @Override
            public void processResponse(GpbPurchase.CCMasterDataResponseV1 ccMasterDataResponseV1) {
                // releaseService() runs before the finishing check, so it happens even when the
                // activity is already going away.
                releaseService();
                if (!isFinishing()) {
                    // The response reaches the caller as a serialized byte array under the
                    // "cc_master_data" key, so the receiver must parse it back into
                    // CCMasterDataResponseV1.
                    OobeUtils.finishChildActivityNoTransition(CreditCardMasterData.this, Activity.RESULT_OK, "cc_master_data", ccMasterDataResponseV1.toByteArray());
                }
            }

            @Override
            public void processError(CloudRequestError cre) {
                // No local handling here; the inherited onRequestError decides what a failed
                // request does.
                onRequestError(cre);
            }

        });
    }

    @Override
    protected ErrorHandler getErrorHandler() {
        return new SilentErrorHandler();
    }
}
