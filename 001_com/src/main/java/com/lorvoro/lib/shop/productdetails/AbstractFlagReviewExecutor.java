/*
 * Sends a "FlagReview" GPB cloud request that carries a review id and a 0/1 flag, then routes the
 * outcome to abstract hooks. The request body is filled in the constructor, and main_createRequest
 * calls preExecute before it serializes that body. A BasicResponse whose isError is set and a
 * request-level CloudRequestError both lead to handleError, so subclasses handle success and
 * failure only through these three hooks.
 */
package com.lorvoro.lib.shop.productdetails;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public abstract class AbstractFlagReviewExecutor extends CloudRequestExecutor<GpbCommons.BasicResponse> {
    private int mReviewId;
    private ProductInfo.FlagReviewRequest.Builder mBuilder = ProductInfo.FlagReviewRequest.newBuilder();

    public AbstractFlagReviewExecutor(BnCloudRequestSvcManager handler, int reviewId, boolean flag) {
        super(handler);
        mReviewId = reviewId;

        mBuilder.setReviewId(mReviewId);
        // The boolean goes on the wire as an int, with true sent as 1 and false as 0.
        mBuilder.setFlag(flag? 1 : 0);
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        // The subclass hook runs every time a request is created, before the builder is built and
        // serialized.
        preExecute();

        return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                "FlagReview",
                Integer.valueOf(1).toString(),
                mBuilder.build().toByteArray(),
                60L, BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected GpbCommons.BasicResponse binder_parseResponse(byte[] responseBytes)
            throws InvalidProtocolBufferException {
        return GpbCommons.BasicResponse.parseFrom(responseBytes);
    }

    @Override
    protected void main_processResponse(GpbCommons.BasicResponse result) {
        // A parsed response can still report failure, and that case takes the same path as a
        // transport error.
        if (result.getIsError()) {
            handleError();
        } else {
            handleSuccess();
        }
    }

    @Override
    protected void main_processError(CloudRequestError error) {
        handleError();
    }

    protected abstract void preExecute();
    protected abstract void handleSuccess();
    protected abstract void handleError();
}
