/*
 * Sends a "ReportReview" GPB cloud request that carries a review id and a ReviewCommentValue, then
 * passes the result to abstract hooks. The constructor fills the request builder, and
 * main_createRequest calls preExecute before it serializes the builder. A BasicResponse with
 * isError set and a CloudRequestError both call handleError, while only a response without the
 * error flag calls handleSuccess.
 */
package com.lorvoro.lib.shop.productdetails;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.GpbCommons;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.util.GPBAppConstants;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public abstract class AbstractReportReviewExecutor extends CloudRequestExecutor<GpbCommons.BasicResponse> {
    private int mReviewId;
    private ProductInfo.ReportReviewRequest.Builder mBuilder = ProductInfo.ReportReviewRequest.newBuilder();

    public AbstractReportReviewExecutor(BnCloudRequestSvcManager handler, int reviewId, GPBAppConstants.ReviewCommentValue value) {
        super(handler);
        mReviewId = reviewId;

        mBuilder.setReviewId(mReviewId);
        // The enum is stored by its numeric wire value from getValue(), not by its name or
        // ordinal.
        mBuilder.setValue(value.getValue());
    }

    @Override
    protected BnCloudRequest main_createRequest() {
        // Subclass setup runs on each request creation, before the body bytes are produced.
        preExecute();

        return new BnCloudRequest(BnCloudRequest.Protocol.GPB,
                "ReportReview",
                Integer.valueOf(1).toString(),
                mBuilder.build().toByteArray(),
                60L, BnCloudRequest.Priority.HIGH);
    }

    @Override
    protected GpbCommons.BasicResponse binder_parseResponse(byte[] responseBytes)
            throws InvalidProtocolBufferException {
        // An unparseable payload throws InvalidProtocolBufferException here and never reaches
        // main_processResponse.
        return GpbCommons.BasicResponse.parseFrom(responseBytes);
    }

    @Override
    protected void main_processResponse(GpbCommons.BasicResponse result) {
        // The server can return a well-formed response that is still marked as an error, and it is
        // treated as a failure.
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
