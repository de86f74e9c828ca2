/*
 * Runs the card-retrieval cloud call inherited from CreditCardRetrieveCards and, once payment
 * methods arrive, opens SCreditCardAddActivity, passing a prefill payment type when the response
 * yields one. Both the back key and the action bar up button end the screen through
 * exitWithCancel. A failed call shows a generic card-check error that finishes the screen when
 * dismissed.
 */
package com.lorvoro.app.oobe;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.bn.gpb.account.GpbPurchase;
import com.google.protobuf.AbstractMessageLite;
import com.lorvoro.cloudcall.HandleErrorsCloudCallActivity;
import com.lorvoro.app.lib.R;
import ui.FontLoader;

public class SCreditCardUpdateDefault extends CreditCardRetrieveCards {
    @Override
    protected int getWaitMessageId() {
        return R.layout.s_credit_card_wait;
    }

    @Override
    protected boolean isCancelable() {
        return true;
    }

    @Override
    protected HandleErrorsCloudCallActivity.ErrorHandler createErrorHandler() {
        return new HandleErrorsCloudCallActivity.FinishOnDismissHandler(R.string.e_credit_card_check_generic_failure__vendorbn);
    }

    @Override
    protected void onPaymentMethodsLoaded(GpbPurchase.PaymentMethodsResponseV1 response) {
        Bundle bundle = null;
        // Hand the payment type to the add-card screen for prefilling, when one is found
        AbstractMessageLite paymentType = ReaderViewModel.getPrefillPaymentType(response);
        // When no prefill type is found the bundle stays null, and launch receives null.
        if (paymentType != null) {
            bundle = new Bundle();
            // The message goes in as its protobuf byte encoding, since the Bundle stores a byte
            // array rather than the message object.
            bundle.putByteArray("prefill_payment_type", paymentType.toByteArray());
        }
        OobeDialogs.launch(this, true, SCreditCardAddActivity.class, bundle);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Fonts are loaded before super.onCreate so they are ready when the inherited setup runs.
        FontLoader.load(this);
        super.onCreate(bundle);
    }

    @Override
    public void onBackPressed() {
        exitWithCancel();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the up button gets default handling. The up button goes to
        // onBackPressed so it cancels the same way the back key does.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }
}
