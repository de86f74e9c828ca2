/*
 * Of the executor's four overrides, one builds the request and one turns the reply bytes into a
 * CreditSubscriptionResponseV1. The other two hand either that response or a CloudRequestError to
 * the callback given at construction. The class holds no other state.
 */
package requests;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbAccount;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

/**
 * Asks the cloud for the account's audiobook credit subscription: its status, the credits left and
 * their details (the GetCreditSubscriptionCommand call).
 */
public class CreditSubscriptionDetailsRequest extends CloudRequestExecutor<GpbAccount.CreditSubscriptionResponseV1> {

    public interface CreditDetailsCallback {
        void handleCreditSubscriptionDetailsResponse(GpbAccount.CreditSubscriptionResponseV1 response);

        void handleCreditSubscriptionDetailsError(CloudRequestError error);
    }

    /**
     * Both process overrides call it without a check, so it must not be null.
     */
    private final CreditDetailsCallback callback;

    public CreditSubscriptionDetailsRequest(BnCloudRequestSvcManager service, CreditDetailsCallback callback) {
        super(service);
        this.callback = callback;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        // The body is a GetCreditSubscriptionRequestV1 with no fields set, serialized to bytes.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetCreditSubscriptionCommand", "1",
                GpbAccount.GetCreditSubscriptionRequestV1.newBuilder().build().toByteArray(), 30L,
                BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected GpbAccount.CreditSubscriptionResponseV1 binder_parseResponse(byte[] payload)
            throws InvalidProtocolBufferException {
        // A malformed payload makes parseFrom throw InvalidProtocolBufferException, which this
        // method passes up rather than catching.
        return GpbAccount.CreditSubscriptionResponseV1.parseFrom(payload);
    }

    @Override
    protected void main_processResponse(GpbAccount.CreditSubscriptionResponseV1 response) {
        callback.handleCreditSubscriptionDetailsResponse(response);
    }

    @Override
    protected void main_processError(CloudRequestError error) {
        callback.handleCreditSubscriptionDetailsError(error);
    }
}
