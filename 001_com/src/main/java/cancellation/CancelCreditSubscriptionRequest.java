/*
 * Builds the cancel message once, in the constructor, from whichever of the subscription id,
 * reason code and reason text are given. The overrides then serialize that message into a GPB
 * request and parse the reply bytes into the response message. The parsed response or the request
 * error goes to the one listener passed at construction.
 */
package cancellation;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbPurchase;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

/**
 * Cancels the account's audiobook credit subscription with the reason the user gave (the
 * CancelPurchaseCreditSubscription call).
 */
public class CancelCreditSubscriptionRequest
        extends CloudRequestExecutor<GpbPurchase.CancelCreditPurchaseSubscriptionResponseV1> {

    /**
     * Only one of the two methods is called for a given outcome: the parsed response on success,
     * the error otherwise.
     */
    public interface Listener {
        void handleCancelCreditSubscriptionResponse(GpbPurchase.CancelCreditPurchaseSubscriptionResponseV1 response);

        void handleCancelCreditSubscriptionError(CloudRequestError error);
    }

    private final Listener listener;
    private final GpbPurchase.CancelCreditPurchaseSubscriptionRequestV1 request;

    public CancelCreditSubscriptionRequest(BnCloudRequestSvcManager service, Listener listener,
            String subscriptionId, String reasonCode, String reasonText) {
        super(service);
        this.listener = listener;
        // A null argument leaves that field unset in the message instead of being passed to the
        // builder, because protobuf builder setters throw on null.
        GpbPurchase.CancelCreditPurchaseSubscriptionRequestV1.Builder builder =
                GpbPurchase.CancelCreditPurchaseSubscriptionRequestV1.newBuilder();
        if (subscriptionId != null) {
            builder.setSubscriptionId(subscriptionId);
        }
        if (reasonCode != null) {
            builder.setReasonCode(reasonCode);
        }
        if (reasonText != null) {
            builder.setReasonText(reasonText);
        }
        // The message is frozen here, so every call to main_createRequest serializes the same
        // content.
        request = builder.build();
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        // The call uses version "1", a 30-second timeout and high priority. toByteArray never
        // returns null, so BnCloudRequest's null-message check always passes.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "CancelPurchaseCreditSubscription", "1",
                request.toByteArray(), 30L, BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected GpbPurchase.CancelCreditPurchaseSubscriptionResponseV1 binder_parseResponse(byte[] payload)
            throws InvalidProtocolBufferException {
        return GpbPurchase.CancelCreditPurchaseSubscriptionResponseV1.parseFrom(payload);
    }

    @Override
    protected void main_processResponse(GpbPurchase.CancelCreditPurchaseSubscriptionResponseV1 response) {
        listener.handleCancelCreditSubscriptionResponse(response);
    }

    @Override
    protected void main_processError(CloudRequestError error) {
        listener.handleCancelCreditSubscriptionError(error);
    }
}
