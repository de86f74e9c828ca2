/*
 * Runs the secondary-user preparation step of device setup: onCreate shows a busy dialog and asks
 * AuthenticationManager to prepare the secondary user. The callback reports the outcome to
 * OobeApplication as success, already registered, skip, fatal error or repeated network failure. A
 * transport problem that looks recoverable first opens the wifi picker, and its return re-runs the
 * request through onActivityResult. The busy dialog is shared state: each request shows it and
 * each callback dismisses it.
 */
package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.AuthenticationRequestStatus;
import com.bn.authentication.IAuthenticationCallbackHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.AuthError;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.oobe.OobeWorkflowError;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.util.AndroidUtils;

public class OPrepareSecondaryUser extends Activity {
    private ProgressDialog mBusyDialog;
    /**
     * Set on the first recoverable network failure and never cleared, so the wifi picker is
     * offered at most once per activity instance; a second such failure ends the step.
     */
    private boolean networkFailureAlreadyOccurredAndStartedWifiPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);

        if (OobeApplication.isOobePortraitModeOnly(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        invokePrepareUserAccountOnMainThread();
        PlatformIface.disableMultiWindow(this);
    }

    /**
     * The busy dialog is shown before the call so it covers the whole request; the handler
     * dismisses it after reporting the outcome.
     */
    private void invokePrepareUserAccountOnMainThread() {
        showBusyDialog();
        AuthenticationManager authMgr = new AuthenticationManager(this);
        authMgr.prepareSecondaryUser(new SecondaryUserCallbackHandler());
    }

    /**
     * Returns three states that the handler treats differently: null, empty and a real name.
     */
    private String getUsernameOrEmptyOrNull() {
        return OobeApplication.getUsername(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // retry once the wifi picker returns
        if (requestCode == 990) {
            // The result code is ignored, so cancelling the picker still triggers another attempt.
            invokePrepareUserAccountOnMainThread();
        }
    }

    protected void showBusyDialog() {
        // The dialog is created here when needed and dropped on dismiss, so each request gets a
        // fresh one.
        if (mBusyDialog == null) {
            mBusyDialog = CloudCallActivityUtils.createBusyDialog(this);
        }
        mBusyDialog.show();
    }

    protected void dismissBusyDialog() {
        if (mBusyDialog != null) {
            AndroidUtils.dismissDialog(mBusyDialog);
            mBusyDialog = null;
        }
    }

    private class SecondaryUserCallbackHandler implements IAuthenticationCallbackHandler {
        @Override
        public void handle(AuthenticationRequestStatus status) {
            if (status.isOk()) {
                final String username = getUsernameOrEmptyOrNull();
                // A null name after a successful call is reported as the database not being ready.
                if (username == null) {
                    Log.d("Oobe", "OPrepareSecondaryUser: rpc completed (username not found)");
                    OobeApplication.getInstance().reportFatalError(
                            OPrepareSecondaryUser.this,
                            new OobeWorkflowError(
                                    OobeWorkflowError.Source.USER_REGISTRATION_SECONDARY__DATABASE_NOT_READY));
                } else {
                    // An empty name shows the primary_not_ready_message error, and dismissing that
                    // dialog reports a skip.
                    if (username.isEmpty()) {
                        Log.d("Oobe", "OPrepareSecondaryUser: rpc completed (username empty)");

                        CloudCallActivityUtils.showGenericErrorDialog(
                                OPrepareSecondaryUser.this,
                                R.string.primary_not_ready_message,
                                new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        OobeApplication.getInstance()
                                                .reportUserTappedSkipFromErrorUnexpected(OPrepareSecondaryUser.this);
                                    }
                                });
                    } else {
                        Log.d("Oobe", "OPrepareSecondaryUser: rpc completed (username found)");
                        OobeApplication.getInstance().reportPrepareSecondaryUserSuccess(
                                OPrepareSecondaryUser.this,
                                username);
                    }
                }
            } else {
                // A server reply that the user is already registered counts as success rather than
                // an error.
                if (status.errorCode().equals("E_ALREADY_REGISTERED")) {
                    Log.d("Oobe", "OPrepareSecondaryUser: User registration already existed server-side");
                    OobeApplication.getInstance().reportPrepareSecondaryUserSuccessAlreadyLogin(
                            OPrepareSecondaryUser.this);
                } else {
                    OobeWorkflowError owe = new OobeWorkflowError(
                            OobeWorkflowError.Source.USER_REGISTRATION__LOGIN_REMOTE_PROBLEM,
                            new AuthError(status));
                    // Only a failure that the workflow error classes as a possibly recoverable
                    // transport problem gets the wifi picker; any other failure is fatal at once.
                    if (owe.isPossiblyRecoverableTransportProblem()) {
                        if (!networkFailureAlreadyOccurredAndStartedWifiPicker) {
                            networkFailureAlreadyOccurredAndStartedWifiPicker = true;

                            Log.d("Oobe", "OPrepareSecondaryUser: User registration failed due to network problem");
                            OobeApplication.getInstance().startWifiPickerActivityForResult(
                                    OPrepareSecondaryUser.this);
                        } else {
                            Log.d("Oobe",
                                  "OPrepareSecondaryUser: networkFailureAlreadyOccurredAndStartedWifiPicker. Do not retry.");

                            OobeApplication.getInstance()
                                    .reportPrepareSecondaryUserFailedDueToRepeatedNetworkProblem(OPrepareSecondaryUser.this);
                        }
                    } else {
                        // failure is not recoverable
                        Log.d("Oobe", "OPrepareSecondaryUser: User registration failed due to unexpected problem");

                        OobeApplication.getInstance().reportFatalError(
                                OPrepareSecondaryUser.this,
                                owe);
                    }
                }
            }

            // Runs after every branch, including the one that opens the wifi picker, so the dialog
            // is gone while the picker is shown and is created again on retry.
            dismissBusyDialog();
        }
    }
}
