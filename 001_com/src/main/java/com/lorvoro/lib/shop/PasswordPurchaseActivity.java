/*
 * Asks for the account password in a dialog and checks it with the cloud's device-registration
 * request. OK runs check: an empty field reopens the dialog with an error, otherwise the request
 * is sent with the stored email and this device's details. The callback returns to the main
 * thread, where success finishes with RESULT_OK and failure asks again; cancelling finishes with
 * no result set, which Android reports as RESULT_CANCELED.
 */
package com.lorvoro.lib.shop;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.authentication.AuthenticationManager;
import com.bn.authentication.acctmgr.requests.AccountInfo;
import com.bn.authentication.acctmgr.requests.DeviceInfo;
import com.bn.authentication.acctmgr.requests.Email;
import com.bn.authentication.acctmgr.requests.RegisterAccountDeviceRequestHandler;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.AlertDialog;
import com.lorvoro.app.DeviceManagerInterface;
import com.lorvoro.app.lib.R;

/**
 * Asks for the account's password before the purchase passcode is turned on or off
 * ("com.lorvoro.lib.shop.action.password"). The cloud checks the password as at sign-in; the screen
 * finishes with RESULT_OK when it is right, and with RESULT_CANCELED when the user gives up.
 */
public class PasswordPurchaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null error opens the first dialog without any error shown on the field.
        askPassword(null);
    }

    private void askPassword(String error) {
        // Each attempt builds a new field, so a retry starts empty with only the error text on it.
        final EditText password = new EditText(this);
        password.setId(R.id.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setError(error);
        // Both Cancel and dismissing the dialog finish without setResult, so the caller gets
        // RESULT_CANCELED.
        new AlertDialog.Builder(this)
                .setTitle(R.string.password_enter_instructions)
                .setView(password)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> check(password.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void check(String password) {
        // An empty password is refused here, so no request is sent for it.
        if (TextUtils.isEmpty(password)) {
            askPassword(getString(R.string.field_error_login_password));
            return;
        }
        String email = new AuthenticationManager(this).getUserData().getEmail();
        DeviceInfo device = new DeviceInfo(DeviceManagerInterface.getSerialNumber(this),
                DeviceManagerInterface.getModelNumber(this), DeviceManagerInterface.getProductSourceId(this),
                DeviceUtils.getTwoDigitSoftwareVersionFromManifest(this), DeviceUtils.getVersionNameFromManifest(this));
        // Only the success flag of the answer is read; the token, ids and other values are
        // dropped.
        new RegisterAccountDeviceRequestHandler(getApplicationContext()).sendRequest(
                new RegisterAccountDeviceRequestHandler.RequestInfo(new AccountInfo(new Email(email), null, null, null, null),
                        device, password),
                (success, errorCode, errorSubCode, authToken, userName, accountId, customerId, mail, promotion,
                        accountHash, vodDeviceToken, vodUserToken) -> runOnUiThread(() -> {
                    if (success) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // A wrong password loops back to the dialog until it is right or the user
                        // cancels.
                        askPassword(getString(R.string.password_invalid_message));
                    }
                }));
    }
}
