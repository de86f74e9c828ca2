package com.lorvoro.app.oobe;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.authentication.AuthenticationRequestStatus;
import com.bn.authentication.IAuthenticationCallbackHandler;
import com.google.android.material.textfield.TextInputLayout;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudCallActivityUtils;
import com.lorvoro.util.AndroidUtils;

/**
 * Base of the account form screens: the input is checked, then sent, and the account service's
 * answer comes back on the main thread. A successful outcome registers the device, when it is not
 * yet registered, before the run goes on.
 */
public abstract class RegisterUserInputActivity extends AppCompatActivity
        implements NeedHelpDialog.OnNeedHelpActionListener {

    private ProgressDialog busyDialog;
    private OobeApplication.LoginResolution pendingOutcome;

    /**
     * Returns the first input error, or null when the input passes.
     */
    protected abstract String validateInput();

    /**
     * Sends the input; returns false when nothing was sent.
     */
    protected abstract boolean submitForm();

    protected abstract void handleAuthResultCallback(AuthenticationRequestStatus result);

    /**
     * Runs when an answer arrives, before it is handled.
     */
    protected void dismissDialogs() {
    }

    /**
     * Runs when the outcome is reported, as the run moves on to the account and card checks.
     */
    protected void showCreditCardDialog() {
    }

    /**
     * An input error is shown and nothing is sent; otherwise the form is sent and a wait is shown
     * until the answer.
     */
    protected void proceedWithSubmit() {
        String error = validateInput();
        if (error != null) {
            CloudCallActivityUtils.showUserInputErrorDialog(this, error);
            return;
        }
        if (submitForm()) {
            if (busyDialog == null) {
                busyDialog = CloudCallActivityUtils.createBusyDialog(this);
            }
            busyDialog.show();
        }
    }

    /**
     * The email error clears as soon as the text is a valid address or empty, and is shown only
     * once focus leaves.
     */
    protected void onFieldFocusChanged(boolean hasFocus, EditText field, TextInputLayout layout) {
        String email = field.getText().toString().trim();
        if (email.isEmpty() || !RegistrationUtils.isErrorOrNullEmail(email)) {
            layout.setError(null);
            layout.setErrorEnabled(false);
        } else if (!hasFocus) {
            layout.setError(getString(R.string.user_name_note_hint));
            layout.setErrorEnabled(true);
        }
    }

    protected void finishWithOutcome(OobeApplication.LoginResolution outcome) {
        pendingOutcome = outcome;
        if (!OobeApplication.getInstance().startDeviceRegistrationActivityForResultIfNecessary(this, 1020)) {
            reportOutcome();
        }
    }

    private void reportOutcome() {
        showCreditCardDialog();
        OobeApplication.getInstance().reportUserRegistrationSuccess(this, pendingOutcome);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1020) {
            if (resultCode == Activity.RESULT_OK) {
                reportOutcome();
            } else {
                CloudCallActivityUtils.showGenericErrorDialog(this, getString(R.string.oobe_register_device_failed), null);
            }
        }
    }

    /**
     * Stand-ins for the social sign-in services, which are not rebuilt: these sign-ins end in the
     * social login error.
     */
    protected void signInWithFacebook() {
        showSocialLoginDisabled();
    }

    protected void signInWithGoogle() {
        showSocialLoginDisabled();
    }

    protected void signInWithApple() {
        showSocialLoginDisabled();
    }

    protected void showSocialLoginDisabled() {
        CloudCallActivityUtils.showGenericErrorDialog(this, getString(R.string.social_login_generic_error_msg), null);
    }

    @Override
    protected void onDestroy() {
        dismissBusyDialog();
        super.onDestroy();
    }

    private void dismissBusyDialog() {
        if (busyDialog != null) {
            AndroidUtils.dismissDialog(busyDialog);
            busyDialog = null;
        }
    }

    /**
     * Hands the account service's answer, which may arrive on another thread, to
     * handleAuthResultCallback on the main thread.
     */
    public class SignupRequest implements IAuthenticationCallbackHandler {
        @Override
        public void handle(final AuthenticationRequestStatus status) {
            runOnUiThread(() -> {
                dismissBusyDialog();
                dismissDialogs();
                handleAuthResultCallback(status);
            });
        }
    }
}
