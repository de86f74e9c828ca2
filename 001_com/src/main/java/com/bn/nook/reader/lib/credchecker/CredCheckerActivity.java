/*
 * Runs the credential prompt as its own screen and hands the result back to the activity that
 * started it. On unlock it returns the user name and card number as "user_name" and "credit_card"
 * extras with RESULT_OK. On cancel it returns RESULT_CANCELED, and any button press finishes the
 * activity.
 */
package com.bn.nook.reader.lib.credchecker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bn.nook.reader.commonui.CredCheckerView;
import com.bn.nook.reader.lib.util.Helper;

public class CredCheckerActivity extends Activity {
    private CredCheckerView mUserCredentialsView;
    private String mUserName;
    private String mCreditCard;
    private Intent mResult;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserCredentialsView = new CredCheckerView(this);
        setContentView(mUserCredentialsView);
        mResult = new Intent();
        // The button IDs are read once here and captured by the listener, which compares each
        // click against them.
        final int unlockID = Helper.getInstance().getUserCredentialsUnlockButtonID();
        final int cancelID = Helper.getInstance().getUserCredentialsCancelButtonID();
        mUserCredentialsView.setButtonOnclickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();
                if (id == unlockID) {
                    mUserName = mUserCredentialsView.getUserName();
                    mCreditCard = mUserCredentialsView.getCreditCardNumber();
                    mResult.putExtra("user_name", mUserName);
                    mResult.putExtra("credit_card", mCreditCard);
                    // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED. A click on neither
                    // button sets no result before finish, so the caller gets the default canceled
                    // result.
                    CredCheckerActivity.this.setResult(-1, mResult);
                } else if (id == cancelID) {
                    CredCheckerActivity.this.setResult(0, mResult);
                }
                CredCheckerActivity.this.finish();
            }
        });
        mUserCredentialsView.clearData();
        // Uses the orientation from the current configuration because, unlike CredChecker, there
        // is no reader activity to ask.
        mUserCredentialsView.onOrientationUpdate(getResources().getConfiguration().orientation);
        mUserCredentialsView.updateLayoutUI(false);
        mUserCredentialsView.showSoftKeyboard(false);
    }

    protected void onPause() {
        // The keyboard is hidden before the superclass pause so it does not stay up over whatever
        // comes next.
        mUserCredentialsView.hideSoftKeyboard(false);
        super.onPause();
    }
}
