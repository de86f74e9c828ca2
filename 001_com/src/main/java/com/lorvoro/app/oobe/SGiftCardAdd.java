/*
 * Fragment screen that collects a gift card number and PIN and submits them through the cloud
 * AddGiftCard call. onCreate starts the connection to CloudRequestService; the submit and help
 * handlers are wired only when the connection callback arrives with a view, so submit never runs
 * before cloudService is set. submit validates the number, then runs AddGiftCardTask, which shows
 * a busy dialog, builds a protobuf request from the on-screen fields and routes the result to a
 * success dialog or error handling. release disconnects the service and sets released, which stops
 * any further submit; it runs on success, on generic failure, on close and in onDestroy.
 */
package com.lorvoro.app.oobe;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.CloudRequestService;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.account.GpbPurchase;
import com.bn.nook.cloud.iface.Log;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.app.LoadingDialog;
import com.lorvoro.app.profiles.ProfileV5Utils;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.view.SubActionBar;

/**
 * Screen for adding a gift card to the account.
 */
public class SGiftCardAdd extends Fragment implements CloudRequestService.ConnectionListener {
    /**
     * Set in onActivityCreated from the pane layout; it picks between the activity title and the
     * in-view sub action bar.
     */
    private boolean useSubActionBar = false;
    private CloudRequestService cloudService;
    /**
     * Set by release and never cleared, so once released the screen sends no more requests.
     */
    private boolean released = false;

    /**
     * One AddGiftCard request: main_pre shows a busy dialog, main_post dismisses it, and the
     * parsed response or the error goes to main_processResponse or main_processError.
     */
    private class AddGiftCardTask extends CloudRequestExecutor<GpbPurchase.AddGiftCardResponseV1> {
        private LoadingDialog progressDialog;

        public AddGiftCardTask(CloudRequestService svc) {
            super(svc);
        }

        /**
         * The null check and the reset let this run more than once without a second dismiss.
         */
        private void dismissProgress() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        private void showProgress() {
            progressDialog = CloudCallActivityUtils.createBusyDialog(getActivity());
            progressDialog.show();
        }

        @Override
        protected BnCloudRequest main_createRequest() {
            // Number and PIN are read from the Activity's fields when the request is created and
            // nested in a payment type inside the request body.
            GpbPurchase.AddGiftCardRequestV1.Builder body = GpbPurchase.AddGiftCardRequestV1.newBuilder();
            GpbPurchase.GCPaymentTypeV1.Builder pmt = GpbPurchase.GCPaymentTypeV1.newBuilder();
            pmt.setGiftCardNumber(getGiftCardNumber());
            pmt.setSecurityPin(getGiftCardPin());
            body.setPaymentType(pmt);

            return new BnCloudRequest(
                    BnCloudRequest.Protocol.GPB,
                    "AddGiftCard",
                    "1",
                    body.build().toByteArray(),
                    60,
                    BnCloudRequest.Priority.HIGH);
        }

        @Override
        protected void main_post() {
            dismissProgress();
        }

        @Override
        protected void main_pre() {
            showProgress();
        }

        @Override
        protected GpbPurchase.AddGiftCardResponseV1 binder_parseResponse(byte[] data) throws InvalidProtocolBufferException {
            GpbPurchase.AddGiftCardResponseV1 response = GpbPurchase.AddGiftCardResponseV1.parseFrom(data);
            return response;
        }

        @Override
        protected void main_processResponse(GpbPurchase.AddGiftCardResponseV1 response) {
            // Released before the dialog so no second submit can go out. The success dialog
            // navigates back only when it is dismissed, and it is skipped if the activity is
            // already finishing.
            release();
            if (!getActivity().isFinishing()) {
                CloudCallActivityUtils.showEmptyMessageIconlessDialog(
                        getActivity(),
                        R.string.gift_card_add_successful,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                navigateBackAfterSuccess();
                            }
                        });
            }
        }

        @Override
        protected void main_processError(CloudRequestError code) {
            // Transport problems open Wi-Fi settings with request code 50, which onActivityResult
            // handles. A server message is shown together with its cloud error code. Anything else
            // goes to the generic failure, which also releases; the first two branches leave the
            // service connected.
            if (code.isPossiblyRecoverableTransportProblem()) {
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 50);
            } else if (code.hasCustomerMessage()) {
                CloudCallActivityUtils.showErrorDialog(
                        getActivity(),
                        getString(R.string.title_e_generic),
                        code.getCustomerMessage(),
                        code.getCloudErrorCodeOrNull(),
                        null);
            } else {
                showGenericFailure();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        useSubActionBar = ProfileV5Utils.isDualPane(getView());
        SubActionBar subActionBar = getView().findViewById(R.id.sub_actionbar);

        // Single pane: set the activity title and hide the bar. Dual pane: the bar shows the title
        // and its back button forwards to the activity's back handling.
        if (!useSubActionBar) {
            NookStyle.setTitle((AppCompatActivity) getActivity(), getString(R.string.title_gift_card_add));
            subActionBar.setVisibility(View.GONE);
        } else {
            subActionBar.setSubActionBarTitle(getString(R.string.title_gift_card_add));
            subActionBar.setBackButtonAction(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 50, the Wi-Fi settings launch from main_processError, is handled.
        switch (requestCode) {
            case 50:
                retryAfterNetworkSettings();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate, and then the service connection is started;
        // the screen becomes usable only once onServiceConnectedBnCloudRequestSvc runs.
        NookStyle.apply(getActivity());
        super.onCreate(savedInstanceState);
        connectService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the activity's inflater and not attached to the container, as onCreateView
        // requires.
        return getActivity().getLayoutInflater().inflate(R.layout.s_gift_card_add, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onHomePressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService srv) {
        // The service is stored even if the view is gone; in that case the handlers below are
        // never wired and the submit button does nothing.
        cloudService = srv;

        if (getView() == null) {
            return;
        }

        final EditText giftCardNumber = getView().findViewById(R.id.giftCardNumber);
        giftCardNumber.requestFocus();
        // The keyboard is shown 50 ms after focus is requested; showKeyboard returns early if the
        // fragment has since detached.
        giftCardNumber.postDelayed(() -> showKeyboard(giftCardNumber), 50);

        View v;

        v = getView().findViewById(R.id.btnSubmit);
        v.setOnClickListener(x -> submit());

        v = getView().findViewById(R.id.learn_more_gift_card_pin);
        v.setOnClickListener(x -> {
            StringBuilder builder = new StringBuilder();
            Resources res = getResources();
            builder.append(res.getString(R.string.gift_card_pin_explain_title__vendorbn));
            builder.append("\n");
            builder.append(res.getString(R.string.gift_card_pin_explain_body__vendorbn));
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(R.string.learn_more);
            dialogBuilder.setMessage(builder.toString());
            dialogBuilder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                        dialog.dismiss();
                    });
            dialogBuilder.show();
        });
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        // A dropped connection is handled like a failed connect: release, then the generic error
        // dialog.
        handleServiceError();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any exception is swallowed, including the NullPointerException raised when the activity
        // has no focused view.
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    getActivity().getCurrentFocus().getWindowToken(),
                    0);
        } catch (Exception e) {
        }
    }

    private void showGenericFailure() {
        // Releases before showing the dialog; dismissing it calls OobeUtils.finishHideKeyboard.
        release();
        CloudCallActivityUtils.showGenericErrorDialog(
                getActivity(),
                getString(R.string.e_gift_card_add_generic_failure__vendorbn),
                dialog -> OobeUtils.finishHideKeyboard(getActivity()));
    }

    private String getGiftCardNumber() {
        // Looked up through the Activity, not through this fragment's view.
        EditText giftCardNumber = getActivity().findViewById(R.id.giftCardNumber);
        return giftCardNumber.getText().toString();
    }

    private String getGiftCardPin() {
        EditText pinNumber = getActivity().findViewById(R.id.giftCardPin);
        return pinNumber.getText().toString();
    }

    /**
     * Only the card number is validated; an empty PIN passes here and goes to the server.
     */
    private String checkGiftCardInput() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        String errmsg = validateGiftCardNumber(activity, getGiftCardNumber());
        if (errmsg != null) {
            return errmsg;
        }
        return null;
    }

    protected void connectService() {
        try {
            // If the service cannot be reached, the generic failure dialog is shown at once.
            CloudRequestService.connect(getActivity(), this);
        } catch (ServiceUnavailableException e) {
            Log.e("SGiftCardAdd", "begin", e);
            handleServiceError();
        }
    }

    protected void handleServiceError() {
        showGenericFailure();
    }

    /**
     * Protected hooks; navigateBack runs on manual close and navigateBackAfterSuccess on dismissal
     * of the success dialog. Both do nothing without an activity.
     */
    protected void navigateBack() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    protected void navigateBackAfterSuccess() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    public void closeScreen() {
        release();
        navigateBack();
    }

    public void onHomePressed() {
        closeScreen();
    }

    /**
     * Returns an error string for null or "", and null otherwise; "  " counts as not empty and
     * passes.
     */
    public static String validateGiftCardNumber(AppCompatActivity activity, String value) {
        if (TextUtils.isEmpty(value)) {
            return activity.getString(R.string.field_error_gift_card_number);
        }
        return null;
    }

    /**
     * released is set even when no service was connected. The finally clears the reference even if
     * disconnect throws, so repeated calls do nothing more.
     */
    protected void release() {
        released = true;
        if (cloudService != null) {
            try {
                cloudService.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cloudService = null;
            }
        }
    }

    /**
     * Invalid input shows an error dialog; after release, a valid submit silently does nothing. An
     * exception while starting the task shows the generic failure.
     */
    public void submit() {
        String answer = checkGiftCardInput();

        if (answer != null) {
            CloudCallActivityUtils.showUserInputErrorDialog(getActivity(), answer);
        } else if (!released) {
            try {
                new AddGiftCardTask(cloudService).execute();
            } catch (Exception e) {
                showGenericFailure();
            }
        }
    }

    /**
     * Returns if the fragment is detached, since the delayed post can run after onStop.
     */
    private void showKeyboard(View v) {
        if (getContext() == null) {
            return;
        }

        InputMethodManager inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
    }

    protected void retryAfterNetworkSettings() {
    }
}
