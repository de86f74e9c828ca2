/*
 * Sends a request message with no fields set to the reasons call and parses the reply. From the
 * response, only its list of cancel reasons goes to the listener; a failure goes to the listener's
 * error method instead.
 */
package cancellation;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbPurchase;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

import java.util.List;

/**
 * Asks the cloud for the reasons a user can give for cancelling the audiobook credit subscription
 * (the CancelCreditsReasonsCommand call).
 */
public class CancelReasonsRequest extends CloudRequestExecutor<GpbPurchase.CancelCreditsReasonResponseV1> {

    public interface Listener {
        void handleCancelReasons(List<GpbPurchase.CancelCodeReason> cancelCodeReasonList);

        void handleCancelReasonsError(CloudRequestError error);
    }

    private final Listener listener;

    public CancelReasonsRequest(BnCloudRequestSvcManager service, Listener listener) {
        super(service);
        this.listener = listener;
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        // The request carries no arguments, so a freshly built empty message is sent. Its bytes
        // are still a non-null array, which BnCloudRequest requires.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "CancelCreditsReasonsCommand", "1",
                GpbPurchase.CancelCreditsReasonRequestV1.newBuilder().build().toByteArray(), 30L,
                BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected GpbPurchase.CancelCreditsReasonResponseV1 binder_parseResponse(byte[] payload)
            throws InvalidProtocolBufferException {
        return GpbPurchase.CancelCreditsReasonResponseV1.parseFrom(payload);
    }

    @Override
    protected void main_processResponse(GpbPurchase.CancelCreditsReasonResponseV1 response) {
        // For a repeated field, protobuf's list getter returns an empty list rather than null, so
        // the listener always gets a list, possibly empty.
        listener.handleCancelReasons(response.getCancelCodeReasonList());
    }

    @Override
    protected void main_processError(CloudRequestError error) {
        listener.handleCancelReasonsError(error);
    }
}
