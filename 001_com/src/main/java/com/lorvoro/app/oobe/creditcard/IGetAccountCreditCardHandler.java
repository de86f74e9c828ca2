/*
 * Callback contract for GetAccountCreditCardExecutor; a reply with no body arrives as an empty
 * response.
 */
package com.lorvoro.app.oobe.creditcard;

import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.cloudcall.CloudRequestError;

public interface IGetAccountCreditCardHandler {
    void processResponse(GpbPurchase.PaymentMethodsResponseV1 response);

    void processError(CloudRequestError error);
}
