/*
 * Fetches the user's gift card balances through the cloud request service and reports one summed,
 * currency-formatted amount to a callback. execute binds to the service asynchronously; once
 * connected it builds an anonymous gift card executor. On success that executor sums the available
 * amounts, on error it reports failure, and both paths shut the service manager down afterwards.
 * The connected manager is kept in a field so terminate can shut it down early. Failure is also
 * reported when binding throws ServiceUnavailableException or when the service disconnects.
 */
package com.lorvoro.app.giftcard;

import android.content.Context;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.cloudcall.CloudRequestError;

public class GiftCardMediator {

    /**
     * Receives the result; testFakeAmount is asked on every successful reply, and when it returns
     * true a zero total is replaced.
     */
    public interface GiftCardCallback {
        boolean testFakeAmount();
        void giftCardInfoReceived(boolean hasValue, String formattedValue);
        void giftCardInfoFailure();
    }

    private GiftCardCallback giftCardCallback;
    private Context context;
    private BnCloudRequestSvcManager bncrSvcManager;

    public GiftCardMediator(Context context, GiftCardCallback giftCardCallback) {
        this.context = context;
        this.giftCardCallback = giftCardCallback;
        // Calling a method on the callback throws NullPointerException here if it is null, rather
        // than later when a result arrives.
        giftCardCallback.toString();
    }

    public void execute() {
        try {
            BnCloudRequestSvcManager.getRequestHandler(context,
                    new BnCloudRequestSvcManager.ServiceStatus() {
                        @Override
                        public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager bncrSvcManager) {
                            // Kept so terminate can shut this manager down before the reply
                            // arrives.
                            GiftCardMediator.this.bncrSvcManager = bncrSvcManager;
                            AbstractGetGiftCardExecutor executor
                                    = new AbstractGetGiftCardExecutor(bncrSvcManager) {
                                @Override
                                protected void main_processResponse(GpbPurchase.GetGiftCardResponseV1 response) {
                                    handleResponseFromServer(response);
                                    bncrSvcManager.shutdown();
                                }

                                @Override
                                protected void main_processError(CloudRequestError error) {
                                    respondWithFailure();
                                    bncrSvcManager.shutdown();
                                }
                            };
                            executor.execute();
                        }

                        @Override
                        public void onServiceDisconnectedBnCloudRequestSvc() {
                            respondWithFailure();
                        }
                    });
        } catch (ServiceUnavailableException e) {
            respondWithFailure();
        }
    }

    /**
     * Does nothing until the service has connected, since the manager field is null before then.
     */
    public void terminate() {
        if (bncrSvcManager != null) {
            bncrSvcManager.shutdown();
        }
    }

    /**
     * Sums amountAvailable over every gift card entry, e.g. entries 25 and 10.5 give 35.5,
     * reported as "$35.50". With no entries the total stays 0 and is still reported as a success,
     * with hasValue false.
     */
    private void handleResponseFromServer(GpbPurchase.GetGiftCardResponseV1 response) {
        float total = 0f;
        for (GpbPurchase.GCPaymentResponseV1 payment : response.getGcPaymentResponseV1List()) {
            float giftCardValue = payment.getAmountAvailable();
            total = total + giftCardValue;
        }
        // With the test hook on and a sum of exactly zero, 3.331 is used instead, which the
        // two-decimal currency format shows as "$3.33".
        if (giftCardCallback.testFakeAmount() && total == 0f) {
            total = 3.331f;
        }
        respond(true, total);
    }

    private void respond(boolean successful, float value) {
        if (successful) {
            // A negative total also counts as having no value.
            boolean hasValue = (value > 0f);
            giftCardCallback.giftCardInfoReceived(hasValue, GiftCardUtils.formatCurrency(value));
        } else {
            giftCardCallback.giftCardInfoFailure();
        }
    }

    private void respondWithFailure() {
        respond(false, 0f);
    }

}
