/*
 * Asks the user to update a payment card, and reports the outcome of the update screen to
 * CreditNotificationsReceiver before closing itself. The dialog's buttons and cancel action are
 * handled by listener objects given this activity, and the update screen's result comes back
 * through onActivityResult.
 */
package bn.ereader.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.lorvoro.app.lib.R;
import bn.ereader.receivers.CreditNotificationsReceiver;
import bn.ereader.util.DebugLog;

public class CreditCardAlertActivity extends BnBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this)
                .setTitle(R.string.unable_to_download)
                .setMessage(R.string.cc_valid_credit_card_is_required)
                .setNegativeButton(R.string.cancel, new CancelClickListener(this))
                .setPositiveButton(R.string.update, new UpdateClickListener(this))
                .setOnCancelListener(new CancelListener(this))
                .show();
    }

    /**
     * Handles every request code the same way, since requestCode is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent savedIntent = getIntent();

        final boolean D = DebugLog.enabled;
        final String TAG = "CreditCardAlertActivity";

        if (D) {
            DebugLog.debug(TAG, "onActivityResult");
        }

        boolean success = (resultCode == RESULT_OK);

        // When the launch intent has extras, a failure is reported together with its EXTRA_EAN
        // value, which is null if that key is absent. With no extras, only the success flag is
        // reported.
        if (savedIntent != null && savedIntent.getExtras() != null)     {
            String ean = savedIntent.getExtras().getString("EXTRA_EAN");
            if (success) {
                // card added successfully, now notify receiver
                CreditNotificationsReceiver.onCardUpdateResult(this, true);
            } else {
                 CreditNotificationsReceiver.onCardUpdateFailed(this, ean);
            }
        } else {
            CreditNotificationsReceiver.onCardUpdateResult(this, resultCode == RESULT_OK);
        }

        // Finishes after either outcome, so this activity never outlives the update result.
        finish();
    }

}
