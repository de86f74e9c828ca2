/*
 * Adds error handling and retry to automated cloud calls. onRequestError picks a path: if the
 * subclass supports recovery and the error is a possibly recoverable transport problem, it opens
 * an error-dialog activity with request code 50; otherwise it releases the service and passes the
 * error to the subclass's ErrorHandler. A matching result from that dialog schedules a retry five
 * seconds later, while any other result finishes the activity. Service failure goes to the
 * handler's fallback, and the back button finishes with result code 2.
 */
package com.lorvoro.cloudcall;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.lorvoro.app.lib.R;

import com.bn.nook.util.LaunchUtils;

public abstract class HandleErrorsCloudCallActivity extends AutomatedCloudCallActivity {

    /**
     * Posted by retryAfterDelay; by the time it runs, the activity may be finishing or its service
     * may have been released, and in either case the retry is skipped.
     */
    class DelayedRetry implements Runnable {
        DelayedRetry() {
        }

        @Override
        public void run() {
            if (!(HandleErrorsCloudCallActivity.this.isFinishing() || HandleErrorsCloudCallActivity.this.isServiceUnavailable())) {
                HandleErrorsCloudCallActivity.this.retryAutomatedRequest();
            }
        }
    }


    /**
     * Shows an error dialog using the error's customer message when present, else the given string
     * resource, and calls onFinish when the dialog is closed; subclasses decide what finishing
     * means.
     */
    public abstract class DialogErrorHandler implements ErrorHandler {
        private int messageRes;

        protected abstract void onFinish();

        protected DialogErrorHandler(int messageRes) {
            this.messageRes = messageRes;
        }

        private void onOkClicked(DialogInterface dialog) {
            onFinish();
        }

        private void onCloseClicked(DialogInterface dialog) {
            onFinish();
        }

        @Override
        public void handleError(CloudRequestError error) {
            CloudCallActivityUtils.showErrorDialog(HandleErrorsCloudCallActivity.this, HandleErrorsCloudCallActivity.this.getString(R.string.title_e_generic), error.hasCustomerMessage() ? error.getCustomerMessage() : HandleErrorsCloudCallActivity.this.getString(this.messageRes), error.getUserCode(), dialog -> DialogErrorHandler.this.onCloseClicked(dialog));
        }

        @Override
        public void handleFallback() {
            CloudCallActivityUtils.showGenericErrorDialog(HandleErrorsCloudCallActivity.this, null, HandleErrorsCloudCallActivity.this.getString(this.messageRes), dialog -> DialogErrorHandler.this.onOkClicked(dialog));
        }
    }

    public class FinishOnDismissHandler extends DialogErrorHandler {
        public FinishOnDismissHandler(int message) {
            super(message);
        }

        @Override
        protected void onFinish() {
            HandleErrorsCloudCallActivity.this.finish();
        }
    }

    /**
     * Ignores the error details and shows no dialog; both paths finish with result code 0.
     */
    public class SilentErrorHandler implements ErrorHandler {
        @Override
        public void handleError(CloudRequestError error) {
            handleFallback();
        }

        @Override
        public void handleFallback() {
            HandleErrorsCloudCallActivity.finishWithCodeFrom(HandleErrorsCloudCallActivity.this, 0);
        }
    }

    public interface ErrorHandler {
        void handleError(CloudRequestError serviceError);

        void handleFallback();
    }

    static void finishWithCodeFrom(HandleErrorsCloudCallActivity activity, int code) {
        activity.finishWithCode(code);
    }

    private void handleGenericError() {
        getErrorHandler().handleFallback();
    }

    private void handleError(CloudRequestError error) {
        getErrorHandler().handleError(error);
    }

    private void finishWithCode(int code) {
        setResult(code);
        finish();
        // Zero enter and exit animations make the screen close without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onServiceFailed() {
        handleGenericError();
    }

    protected abstract ErrorHandler getErrorHandler();

    protected abstract boolean supportsRecovery();

    protected void onRequestError(CloudRequestError error) {
        // When the activity is already finishing, only the service is released and the error is
        // dropped.
        if (!isFinishing()) {
            if (supportsRecovery()) {
                if (error.isPossiblyRecoverableTransportProblem()) {
                    // A transport problem carries a numeric code, which parseInt reads.
                    startActivityForResult(LaunchUtils.buildErrorDialogIntent(null, null, Integer.parseInt(error.getUserCode()), error.getUserCode(), null), 50);
                    return;
                } else {
                    // The service is released before the handler runs, so a handler that finishes
                    // the activity leaves no open connection.
                    releaseService();
                    handleError(error);
                    return;
                }
            }
            // Reached when recovery is not supported; it takes the same path as a non-transport
            // error.
            releaseService();
            handleError(error);
            return;
        }
        releaseService();
    }

    public void exitWithCancel() {
        finishWithCode(2);
    }

    protected void retryAfterDelay() {
        new Handler().postDelayed(new DelayedRetry(), 5000);
    }

    @Override
    public void finish() {
        releaseService();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result from request 50 that equals LaunchUtils.maxItems counts as a retry; any
        // other request code or result ends the screen.
        if (requestCode != 50 || resultCode != LaunchUtils.maxItems) {
            finish();
        } else {
            retryAfterDelay();
        }
    }

    @Override
    public void onBackPressed() {
        exitWithCancel();
    }
}
