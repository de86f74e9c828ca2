package bn.drpreader;

import android.app.Activity;
import android.view.View;

import com.lorvoro.app.lib.R;

/**
 * The buttons of the credential checker: unlock returns the name and card number that were typed
 * to the reader that asked, cancel returns nothing.
 */
class CredCheckerListener implements View.OnClickListener {
    private final CredCheckerActivity mActivity;

    CredCheckerListener(CredCheckerActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.user_credentials_button_unlock) {
            mActivity.userName = mActivity.credCheckerView.getUserName();
            mActivity.creditCard = mActivity.credCheckerView.getCreditCardNumber();
            mActivity.resultIntent.putExtra("user_name", mActivity.userName);
            mActivity.resultIntent.putExtra("credit_card", mActivity.creditCard);
            mActivity.setResult(Activity.RESULT_OK, mActivity.resultIntent);
        } else {
            mActivity.setResult(Activity.RESULT_CANCELED);
        }
        mActivity.finish();
    }
}
