/*
 * A single cloud call for GetUTCTime. main_createRequest sends an empty body, binder_parseResponse
 * decodes GetUTCTimeResponseV1, and the two main_ hooks forward straight to the abstract
 * processResponse and processError, so a subclass only has to supply those two methods.
 */
package tasks;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbAccount;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

/**
 * Asks the cloud for its current UTC time (the GetUTCTime call); subclasses take the answer or the
 * error on the main thread.
 */
public abstract class ReaderViewModel extends CloudRequestExecutor<GpbAccount.GetUTCTimeResponseV1> {

    public ReaderViewModel(BnCloudRequestSvcManager service) {
        super(service);
    }

    protected abstract void processError(CloudRequestError error);

    protected abstract void processResponse(GpbAccount.GetUTCTimeResponseV1 response);

    @Override
    protected BnCloudRequest main_createRequest() {
        // The body is an empty byte array because GetUTCTime takes no parameters. The 20L and
        // DEFAULT priority differ from the 30L and HIGH used by the subscription calls.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetUTCTime", "1", new byte[0], 20L,
                BnCloudRequest.Priority.DEFAULT);
    }

    @Override
    protected GpbAccount.GetUTCTimeResponseV1 binder_parseResponse(byte[] payload)
            throws InvalidProtocolBufferException {
        return GpbAccount.GetUTCTimeResponseV1.parseFrom(payload);
    }

    @Override
    protected void main_processResponse(GpbAccount.GetUTCTimeResponseV1 response) {
        // The parsed reply goes to the subclass unchanged.
        processResponse(response);
    }

    @Override
    protected void main_processError(CloudRequestError error) {
        processError(error);
    }
}
