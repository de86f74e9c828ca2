/*
 * Decides whether device setup still needs a credit card, using the payment methods that the
 * CreditCardRetrieveCards base class loads for the account. When the payment methods arrive,
 * onPaymentMethodsLoaded picks the default card and reports the outcome to the OobeApplication
 * singleton. A missing or expired default card is reported as having no valid card, and any other
 * card marks the card step as handled. If the lookup fails, a dialog shows a generic failure
 * message, and closing it also reports the step as handled, so an error is treated like success
 * rather than like a missing card.
 */
package com.lorvoro.app.oobe.o;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bn.gpb.account.GpbPurchase;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.CreditCardRetrieveCards;
import com.lorvoro.app.oobe.CreditCardUtils;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.styleutils.NookStyle;

public class OCreditCardCheckDefault extends CreditCardRetrieveCards {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        
        super.onCreate(savedInstanceState);

        if (OobeApplication.isOobePortraitModeOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        
        PlatformIface.disableMultiWindow(this);
    }

    @Override
    public void onBackPressed() {
    	//prevent back button
    }

	@Override
	protected boolean supportsRecovery() {
		return false;
	}

	@Override
	protected View createView() {
        final View viewR = View.inflate(this, R.layout.o_wait_generic, null);
        final TextView titleViewTV = (TextView) viewR.findViewById(R.id.title);
        titleViewTV.setText(R.string.title_credit_card_A);

        return viewR;
	}

	@Override
	protected void onPaymentMethodsLoaded(final GpbPurchase.PaymentMethodsResponseV1 paymentMethodsResponse) {
		// The null branch and the expired branch report the same thing, so only a default card
		// that is present and not expired counts as handled.
		final GpbPurchase.PaymentTypeV1 creditCardOrNull = CreditCardUtils.selectDefaultCreditCardOrNull(paymentMethodsResponse);
		if (creditCardOrNull == null) {
			OobeApplication.getInstance().reportNoValidCreditCardAttachedToAccount(this);
		} else if (CreditCardUtils.isPaymentTypeExpired(creditCardOrNull)) {
			OobeApplication.getInstance().reportNoValidCreditCardAttachedToAccount(this);
		} else {
			OobeApplication.getInstance().reportCreditCardHasBeenHandled(this);
		}
	}
	
	@Override
	protected com.lorvoro.cloudcall.HandleErrorsCloudCallActivity.ErrorHandler getErrorHandler() {
		// The dialog's onFinish reports completion rather than retrying, so a failed check still
		// moves setup forward.
		return new com.lorvoro.cloudcall.HandleErrorsCloudCallActivity.DialogErrorHandler(R.string.e_credit_card_check_generic_failure__vendorbn) {
			@Override
			protected void onFinish() {
				OobeApplication.getInstance().reportCreditCardHasBeenHandled(OCreditCardCheckDefault.this);
			}
		};
	}
}
