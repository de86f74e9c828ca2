/*
 * Wraps the three ways a cloud request can fail into one error type. Each carries the executor's
 * Resolution, a code used for classification and an optional customer-facing message. GpbcError
 * takes its code and message from a parsed error response, and BcrsError turns the numeric status
 * code into a string. OtherError builds a letter-only code from the Resolution name, so that code
 * never parses as a number and is classified as unrecoverable.
 */
package com.lorvoro.cloudcall;

import android.text.TextUtils;

import com.bn.cloud.BnCloudRequestStatus;
import com.bn.gpb.GpbCommons;

public abstract class CloudRequestError extends CloudClassifiableError {

    private CloudRequestExecutor.Resolution resolution;

    public CloudRequestError(CloudRequestExecutor.Resolution resolution) {
        this.resolution = resolution;
    }

    public abstract boolean hasCustomerMessage();
    public abstract String getCustomerMessageOrThrow();

    public CloudRequestExecutor.Resolution getResolution() {
        return resolution;
    }

    /**
     * Returns an empty string instead of calling the throwing accessor when there is no message,
     * so callers can use it without checking first.
     */
    public String getCustomerMessage() {
        return (hasCustomerMessage()) ? getCustomerMessageOrThrow() : "";
    }

    public static class GpbcError extends CloudRequestError {
        private GpbCommons.Error gpbcError;
        public GpbcError(CloudRequestExecutor.Resolution resolution, GpbCommons.Error gpbcError) {
            super(resolution);
            this.gpbcError = gpbcError;
        }

        @Override
        public String getCloudErrorCodeOrNull() {
            return gpbcError.getErrorCode();
        }

        @Override
        public boolean hasCustomerMessage() {
            return !TextUtils.isEmpty(gpbcError.getErrorDesc());
        }

        @Override
        public String getCustomerMessageOrThrow() {
            if(hasCustomerMessage()) {
                return gpbcError.getErrorDesc();
            }

            throw new UnsupportedOperationException();
        }
    }

    public static class BcrsError extends CloudRequestError {

        private BnCloudRequestStatus bcrs;

        public BcrsError(CloudRequestExecutor.Resolution resolution, BnCloudRequestStatus bcrs) {
            super(resolution);
            this.bcrs = bcrs;
        }

        @Override
        public String getCloudErrorCodeOrNull() {
            // A status code of -110 becomes "-110", which is in the transport list, so the error
            // classifies as possibly recoverable.
            return String.valueOf(bcrs.errorCode());
        }

        @Override
        public boolean hasCustomerMessage() {
            return false;
        }

        @Override
        public String getCustomerMessageOrThrow() {
            throw new UnsupportedOperationException();
        }
    }

    public static class OtherError extends CloudRequestError {
        public OtherError(CloudRequestExecutor.Resolution resolution) {
            super(resolution);
        }

        @Override
        public String getCloudErrorCodeOrNull() {
            // For FAIL_RESPONSE_BUFFER_NULL this gives RBN, which fails integer parsing and so
            // classifies as unrecoverable.
            return this.getResolution().getNameAsCode();
        }

        @Override
        public boolean hasCustomerMessage() {
            return false;
        }

        @Override
        public String getCustomerMessageOrThrow() {
            throw new UnsupportedOperationException();
        }
    }
}
