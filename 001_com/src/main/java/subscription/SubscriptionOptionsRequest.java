/*
 * Wraps one CreditSubscriptionOptionsCommand cloud call. The request body is an empty
 * CreditSubscriptionOptionsRequestV1, so the call takes no parameters; the reply bytes are parsed
 * into CreditSubscriptionOptionsResponseV1, and the parsed plans or the error go to the Listener.
 * Unlike CreditPurchaseRequest, it passes no autoRelease flag to the base class and has no
 * start(), so callers run it through execute().
 */
package subscription;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbAccount;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

/**
 * The plans of the audiobook credit subscription that the cloud offers
 * (CreditSubscriptionOptionsCommand); the listener gets the plans or the error.
 */
public class SubscriptionOptionsRequest extends CloudRequestExecutor<GpbAccount.CreditSubscriptionOptionsResponseV1> {

    public interface Listener {
        void handleSubscriptionOptionsResponse(GpbAccount.CreditSubscriptionOptionsResponseV1 response);

        void handleSubscriptionOptionsError(CloudRequestError error);
    }

    private final Listener listener;

    public SubscriptionOptionsRequest(BnCloudRequestSvcManager service, Listener listener) {
        super(service);
        this.listener = listener;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        // An empty builder still serialises: with no fields set, toByteArray() gives a zero-length
        // body.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "CreditSubscriptionOptionsCommand", "1",
                GpbAccount.CreditSubscriptionOptionsRequestV1.newBuilder().build().toByteArray(), 30L,
                BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected GpbAccount.CreditSubscriptionOptionsResponseV1 binder_parseResponse(byte[] payload)
            throws InvalidProtocolBufferException {
        return GpbAccount.CreditSubscriptionOptionsResponseV1.parseFrom(payload);
    }

    @Override
    protected void main_processResponse(GpbAccount.CreditSubscriptionOptionsResponseV1 response) {
        // The listener is used without a null check, so a null listener throws a
        // NullPointerException here.
        listener.handleSubscriptionOptionsResponse(response);
    }

    @Override
    protected void main_processError(CloudRequestError error) {
        // Errors take the same route, so the listener needs both handlers even when it only cares
        // about the plans.
        listener.handleSubscriptionOptionsError(error);
    }
}
