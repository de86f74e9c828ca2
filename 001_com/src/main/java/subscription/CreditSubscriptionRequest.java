package subscription;

import com.bn.cloud.BnCloudRequestSvcManager;

import requests.CreditSubscriptionDetailsRequest;

/**
 * The account's audiobook credit subscription (CreditSubscriptionDetailsRequest) under the name
 * that the product details page starts it by.
 */
public class CreditSubscriptionRequest extends CreditSubscriptionDetailsRequest {

    public interface Callback extends CreditSubscriptionDetailsRequest.CreditDetailsCallback {
    }

    public CreditSubscriptionRequest(BnCloudRequestSvcManager service, Callback callback) {
        super(service, callback);
    }

    public void start() {
        execute();
    }
}
