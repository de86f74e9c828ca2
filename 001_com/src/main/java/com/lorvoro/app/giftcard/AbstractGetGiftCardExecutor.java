/*
 * Supplies the request-building and response-parsing halves of a cloud call whose reply is a gift
 * card response. Subclasses must still say what to do with the parsed reply or an error, as the
 * anonymous subclass in GiftCardMediator does.
 */
package com.lorvoro.app.giftcard;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.account.GpbPurchase;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public abstract class AbstractGetGiftCardExecutor
        extends CloudRequestExecutor<GpbPurchase.GetGiftCardResponseV1> {
    protected AbstractGetGiftCardExecutor(BnCloudRequestSvcManager bncrSvcManager) {
        super(bncrSvcManager);
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        // Builds a GPB-protocol request with the operation name "GetGiftCard" and default
        // priority; the body is an empty builder-made message with no fields set.
        return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                "GetGiftCard",
                "1",
                GpbPurchase.PaymentMethodsRequestV1.newBuilder().build().toByteArray(),
                20L,
                BnCloudRequest.Priority.DEFAULT);
    }

    @Override
    protected GpbPurchase.GetGiftCardResponseV1 binder_parseResponse(byte[] payload)
            throws InvalidProtocolBufferException {
        // Throws InvalidProtocolBufferException if the bytes are not a valid encoding of the
        // response message.
        return GpbPurchase.GetGiftCardResponseV1.parseFrom(payload);
    }
}
