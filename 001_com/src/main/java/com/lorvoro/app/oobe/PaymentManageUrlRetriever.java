/*
 * Activity that PaymentManage starts for a result. The base class runs the executor built by
 * createRequest. A response becomes a RESULT_OK intent that carries the page address, and an error
 * is passed to onRequestError under a silent error handler. PaymentManage reads the returned
 * intent in its onActivityResult.
 */
package com.lorvoro.app.oobe;

import android.content.Intent;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.CloudRequestService;
import com.bn.gpb.account.GpbAccount;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.cloudcall.HandleErrorsCloudCallActivity;

/**
 * Asks the cloud for the address of the account's payment page (PaymentUrl, with the account's
 * token) behind the wait screen of getWaitMessageId(), and returns it as the result
 * (PaymentManage.EXTRA_URL). A failure finishes with no result; back cancels when isCancelable().
 */
public abstract class PaymentManageUrlRetriever extends HandleErrorsCloudCallActivity {

    protected abstract int getWaitMessageId();

    protected abstract boolean isCancelable();

    @Override
    protected int getScreenLayout() {
        // The screen layout is the id the subclass returns from getWaitMessageId.
        return getWaitMessageId();
    }

    @Override
    protected ErrorHandler getErrorHandler() {
        // Errors go to SilentErrorHandler; when no address comes back, PaymentManage falls into
        // its showErrorDialog branch.
        return new SilentErrorHandler();
    }

    @Override
    protected boolean supportsRecovery() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // When the subclass is not cancelable, back does nothing and the screen stays until the
        // request answers.
        if (isCancelable()) {
            super.onBackPressed();
        }
    }

    @Override
    protected CloudRequestExecutor createRequest(CloudRequestService service) {
        return new CloudRequestExecutor<GpbAccount.PaymentUrlResponseV1>(service) {
            @Override
            protected BnCloudRequest main_createRequest() {
                // The request uses the GPB protocol, command PaymentUrl and version "1". Its body
                // is a PaymentUrlRequestV1 that asks for the token, with 20 and default priority
                // as the last two arguments.
                return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "PaymentUrl", "1",
                        GpbAccount.PaymentUrlRequestV1.newBuilder().setGetToken(true).build().toByteArray(),
                        20, BnCloudRequest.Priority.DEFAULT);
            }

            @Override
            protected GpbAccount.PaymentUrlResponseV1 binder_parseResponse(byte[] buffer) throws InvalidProtocolBufferException {
                return GpbAccount.PaymentUrlResponseV1.parseFrom(buffer);
            }

            @Override
            protected void main_processResponse(GpbAccount.PaymentUrlResponseV1 response) {
                releaseService();
                // A result set after the screen started finishing is skipped; otherwise the
                // address goes back under PaymentManage.EXTRA_URL and the screen closes.
                if (!isFinishing()) {
                    setResult(RESULT_OK, new Intent().putExtra(PaymentManage.EXTRA_URL, response.getUrl()));
                    finish();
                }
            }

            @Override
            protected void main_processError(CloudRequestError error) {
                onRequestError(error);
            }
        };
    }
}
