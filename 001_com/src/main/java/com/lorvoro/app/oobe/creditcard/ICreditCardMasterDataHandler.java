/*
 * Callback contract through which CreditCardMasterDataExecuter delivers either the parsed master
 * data or the request error.
 */
package com.lorvoro.app.oobe.creditcard;

import com.bn.gpb.account.GpbPurchase;
import com.lorvoro.cloudcall.CloudRequestError;

public interface ICreditCardMasterDataHandler {

    void processResponse(GpbPurchase.CCMasterDataResponseV1 response);

    void processError(CloudRequestError error);

}
