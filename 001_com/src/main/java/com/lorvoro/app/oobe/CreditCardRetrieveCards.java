/*
 * Abstract base activity that supplies the account payment-methods fetch as its cloud request.
 * HandleErrorsCloudCallActivity runs the executor returned by createRequest. A response goes to
 * the subclass's onPaymentMethodsLoaded, and an error goes to the base class's onRequestError.
 */
package com.lorvoro.app.oobe;

import com.bn.cloud.CloudRequestService;
import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.app.oobe.creditcard.GetAccountCreditCardExecutor;
import com.lorvoro.app.oobe.creditcard.IGetAccountCreditCardHandler;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.cloudcall.HandleErrorsCloudCallActivity;

/**
 * Fetches the account's payment methods and hands them to the subclass; errors go through this
 * activity's error handling.
 */
public abstract class CreditCardRetrieveCards extends HandleErrorsCloudCallActivity {

    protected abstract void onPaymentMethodsLoaded(GpbPurchase.PaymentMethodsResponseV1 response);

    @Override
    protected CloudRequestExecutor createRequest(CloudRequestService service) {
        return new GetAccountCreditCardExecutor(service, new IGetAccountCreditCardHandler() {
            @Override
            public void processResponse(GpbPurchase.PaymentMethodsResponseV1 response) {
                // The service is released before the subclass sees the data, and the callback is
                // skipped once the activity is finishing, so a screen that is closing gets no
                // update.
                releaseService();
                if (!isFinishing()) {
                    onPaymentMethodsLoaded(response);
                }
            }

            @Override
            public void processError(CloudRequestError error) {
                onRequestError(error);
            }
        });
    }
}
