/*
 * Wraps one PurchaseCreditSubscription cloud call: main_createRequest builds a GPB request that
 * carries only the EAN, binder_parseResponse turns the reply bytes into a
 * PurchaseCreditSubscriptionResponseV1, and the two process methods hand the parsed reply or the
 * error to the Callback. The price and dialog type are never sent; they travel with the request
 * object so that whoever handles the answer can read back what the user confirmed through the
 * getters. start() only calls the base class's execute().
 */
package subscription;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbPurchase;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

/**
 * Buys or renews the audiobook credit subscription of a title (the PurchaseCreditSubscription
 * call). The price and the dialog type (2 upgrade, 4 renew) are what the user confirmed; the cloud
 * answers with the credits and the next renewal, or an error.
 */
public class CreditPurchaseRequest extends CloudRequestExecutor<GpbPurchase.PurchaseCreditSubscriptionResponseV1> {

    public interface Callback {
        void handlePurchaseCreditSubscriptionResponse(GpbPurchase.PurchaseCreditSubscriptionResponseV1 response);

        void handlePurchaseCreditSubscriptionError(CloudRequestError error);
    }

    private final Callback callback;
    private final String ean;
    /**
     * Held for the caller alone: main_createRequest puts neither price nor dialogType into the
     * request body.
     */
    private final float price;
    private final int dialogType;

    public CreditPurchaseRequest(BnCloudRequestSvcManager service, Callback callback, String ean, float price,
            int dialogType, boolean autoRelease) {
        super(service, autoRelease);
        this.callback = callback;
        this.ean = ean;
        this.price = price;
        this.dialogType = dialogType;
    }

    public float getPrice() {
        return price;
    }

    public int getDialogType() {
        return dialogType;
    }

    public void start() {
        execute();
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        GpbPurchase.PurchaseCreditSubscriptionRequestV1.Builder builder =
                GpbPurchase.PurchaseCreditSubscriptionRequestV1.newBuilder();
        // A null EAN leaves the field unset instead of calling setEan(null), which a generated
        // protobuf builder rejects with a NullPointerException.
        if (ean != null) {
            builder.setEan(ean);
        }
        // The call is picked by its name and version "1"; the 30L and HIGH priority are the same
        // as in SubscriptionOptionsRequest, while GetUTCTime passes 20L and DEFAULT.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "PurchaseCreditSubscription", "1",
                builder.build().toByteArray(), 30L, BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected GpbPurchase.PurchaseCreditSubscriptionResponseV1 binder_parseResponse(byte[] payload)
            throws InvalidProtocolBufferException {
        // Malformed bytes throw InvalidProtocolBufferException out of this method, as its
        // signature declares.
        return GpbPurchase.PurchaseCreditSubscriptionResponseV1.parseFrom(payload);
    }

    @Override
    protected void main_processResponse(GpbPurchase.PurchaseCreditSubscriptionResponseV1 response) {
        // There is no null check, so the callback given to the constructor must be non-null or
        // this throws a NullPointerException when the answer arrives.
        callback.handlePurchaseCreditSubscriptionResponse(response);
    }

    @Override
    protected void main_processError(CloudRequestError error) {
        // The same holds for the error path: a null callback fails here instead of reporting the
        // error.
        callback.handlePurchaseCreditSubscriptionError(error);
    }
}
