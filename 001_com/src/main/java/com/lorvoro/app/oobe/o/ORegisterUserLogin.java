/*
 * Signs in with an existing account, then makes sure the device is registered before reporting
 * success to OobeApplication. onSubmitRequested validates the fields, shows a busy dialog and
 * sends the credentials. The callback reaches handleStatus on the main thread, which dismisses the
 * dialog and routes success, a first transport failure (wifi picker, then resubmit) or any other
 * error (shown under the form with its user code). Device registration runs as request 1020 and
 * its result settles the sign-in. The cloud request service for password reset is bound on the
 * first reset and released in onDestroy.
 */
package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.AuthenticationRequestStatus;
import com.bn.authentication.IAuthenticationCallbackHandler;
import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.AuthError;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.oobe.OobeWorkflowError;
import com.lorvoro.app.oobe.PasswordResetByEmailExecutor;
import com.lorvoro.app.oobe.RegistrationUtils;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.util.AndroidUtils;

/**
 * Sign-in with an existing account. An empty or malformed email and an empty password are refused
 * on the fields and nothing is sent. A signed-in user then registers the device, when it is not yet
 * registered, before the run goes on. A forgotten password is reset by a mail to the address in
 * the email field.
 */
public class ORegisterUserLogin extends Activity {

    private EditText emailField;
    private EditText passwordField;
    private TextView errorView;
    /**
     * Created on the first submit and set to null on dismiss, so each later submit creates a new
     * dialog.
     */
    private ProgressDialog mBusyDialog;
    /**
     * Bound on the first forgot-password request and reused for later ones; cleared on disconnect
     * and shut down in onDestroy.
     */
    private BnCloudRequestSvcManager cloudRequestManager;
    /**
     * Allows only one trip to the wifi picker; a second transport failure shows the error.
     */
    private boolean networkFailureAlreadyOccurredAndStartedWifiPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);

        if (OobeApplication.isOobePortraitModeOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.o_register_user_login);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        errorView = (TextView) findViewById(R.id.login_error);

        String credentialsPrepopulate = getIntent().getStringExtra("credentialsPrepopulate");
        // Prefills only on first creation, so a restored instance keeps the text the user had
        // typed instead of the extra.
        if (savedInstanceState == null && credentialsPrepopulate != null) {
            emailField.setText(credentialsPrepopulate);
        }

        findViewById(R.id.btnSignin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitRequested();
            }
        });
        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onForgotPasswordRequested();
            }
        });

        PlatformIface.disableMultiWindow(this);
    }

    private String getEmailTrimmed() {
        // Surrounding spaces are dropped before validation and sending; the password, read
        // elsewhere, is used exactly as typed.
        return emailField.getText().toString().trim();
    }

    private void onSubmitRequested() {
        errorView.setVisibility(View.GONE);
        String email = getEmailTrimmed();
        String password = passwordField.getText().toString();

        String emailError = RegistrationUtils.getErrorOrNullLoginEmail(this, email);
        String passwordError = RegistrationUtils.getErrorOrNullLoginPassword(this, password);
        // Both fields get their message, or null to clear an earlier one, before either check
        // returns, so two bad fields show two messages at once.
        emailField.setError(emailError);
        passwordField.setError(passwordError);
        // The email is checked first, so focus lands on the email field when both are wrong.
        if (emailError != null) {
            emailField.requestFocus();
            return;
        }
        if (passwordError != null) {
            passwordField.requestFocus();
            return;
        }

        // The dialog shows before the asynchronous call, and handleStatus dismisses it on every
        // outcome.
        showBusyDialog();
        new AuthenticationManager(this).registerUser(new LoginCallbackHandler(), email, password);
    }

    /**
     * The reset mail goes to the address in the email field; a malformed or empty one is refused on
     * the field and nothing is sent.
     */
    private void onForgotPasswordRequested() {
        errorView.setVisibility(View.GONE);
        final String email = getEmailTrimmed();
        String emailError = RegistrationUtils.getErrorOrNullLoginEmail(this, email);
        emailField.setError(emailError);
        if (emailError != null) {
            emailField.requestFocus();
            return;
        }
        // A manager that is still connected is reused, so a second reset request does not bind
        // again.
        if (cloudRequestManager != null) {
            new PasswordResetByEmailExecutor(cloudRequestManager, this, email).execute();
            return;
        }
        try {
            // Binding completes later in the callback, which uses the address as it was when the
            // reset was requested.
            BnCloudRequestSvcManager.getRequestHandler(this, new BnCloudRequestSvcManager.ServiceStatus() {
                @Override
                public void onServiceConnectedBnCloudRequestSvc(BnCloudRequestSvcManager handler) {
                    cloudRequestManager = handler;
                    new PasswordResetByEmailExecutor(handler, ORegisterUserLogin.this, email).execute();
                }

                @Override
                public void onServiceDisconnectedBnCloudRequestSvc() {
                    // Clearing on disconnect makes the next reset bind anew.
                    cloudRequestManager = null;
                }
            });
        } catch (ServiceUnavailableException e) {
            Log.e("Oobe", "ORegisterUserLogin: no cloud request service", e);
            // Only the error line shows; the run goes on and the user can try again.
            showError(getString(R.string.oobe_error_unexpected_title));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1020 is the device registration started from onUserRegistered.
        if (requestCode == 1020) {
            if (resultCode == Activity.RESULT_OK) {
                // Reported only once the device is registered too, matching the path where no
                // registration was needed.
                reportLoginSuccess();
            } else {
                // The device screen has already reported its own fatal error, if any.
                showError(getString(R.string.oobe_register_device_failed));
            }
        } else if (requestCode == 990) {
            // retry once the wifi picker returns
            onSubmitRequested();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the sign-in through OobeApplication, which decides where the run goes,
        // instead of the default finish.
        OobeApplication.getInstance().reportBackedOutOfUserRegistration(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog from outliving its activity window.
        dismissBusyDialog();
        if (cloudRequestManager != null) {
            cloudRequestManager.shutdown();
            cloudRequestManager = null;
        }
        super.onDestroy();
    }

    private void onUserRegistered() {
        // Returns false when no device registration is needed, and then success is reported at
        // once; otherwise the outcome arrives as request 1020.
        if (!OobeApplication.getInstance().startDeviceRegistrationActivityForResultIfNecessary(this, 1020)) {
            reportLoginSuccess();
        }
    }

    private void reportLoginSuccess() {
        OobeApplication.getInstance().reportUserRegistrationSuccess(this,
                OobeApplication.LoginResolution.SUCCESS_LOGGED_IN_TO_EXISTING_ACCOUNT);
    }

    private void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    protected void showBusyDialog() {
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

    /**
     * Runs on the main thread through LoginCallbackHandler.
     */
    private void handleStatus(AuthenticationRequestStatus status) {
        // Dismissed first so every outcome below leaves the form usable.
        dismissBusyDialog();
        // A user already registered on this device counts as signed in.
        if (status.isOk() || "E_ALREADY_REGISTERED".equals(status.errorCode())) {
            Log.d("Oobe", "ORegisterUserLogin: user registered");
            onUserRegistered();
            return;
        }
        OobeWorkflowError owe = new OobeWorkflowError(
                OobeWorkflowError.Source.USER_REGISTRATION__LOGIN_REMOTE_PROBLEM, new AuthError(status));
        // Only the first transport failure opens the picker; a second one falls through and is
        // shown as an error like any other.
        if (owe.isPossiblyRecoverableTransportProblem() && !networkFailureAlreadyOccurredAndStartedWifiPicker) {
            networkFailureAlreadyOccurredAndStartedWifiPicker = true;
            Log.d("Oobe", "ORegisterUserLogin: login failed due to network problem");
            OobeApplication.getInstance().startWifiPickerActivityForResult(this);
            return;
        }
        Log.d("Oobe", "ORegisterUserLogin: login failed, " + owe);
        String message = getString(R.string.oobe_login_failed);
        // The server's description, when it has text, replaces the generic message. With an empty
        // description the line reads the oobe_login_failed text followed by the user code in
        // parentheses.
        if (!TextUtils.isEmpty(status.errorDesc())) {
            message = status.errorDesc();
        }
        showError(message + " (" + owe.getUserCode() + ")");
    }

    /**
     * The result may arrive on another thread; it is handled on the main thread.
     */
    private class LoginCallbackHandler implements IAuthenticationCallbackHandler {
        @Override
        public void handle(final AuthenticationRequestStatus status) {
            // Marshals the status to the main thread before touching views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleStatus(status);
                }
            });
        }
    }
}
