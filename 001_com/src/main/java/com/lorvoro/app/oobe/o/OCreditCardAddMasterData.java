/*
 * Shows a generic wait screen titled for adding a default credit card during device setup, leaving
 * the work to the CreditCardMasterData base class and overriding createView to supply its layout.
 * The subclass only applies the style, may lock the screen to portrait, turns off multi-window and
 * the Back key, and opts out of recovery.
 */
package com.lorvoro.app.oobe.o;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.CreditCardMasterData;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.styleutils.NookStyle;

public class OCreditCardAddMasterData extends CreditCardMasterData {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate so that any view the base class builds during
        // its own onCreate already uses it.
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
		// Returning false opts this screen out of the recovery behaviour that the base class makes
		// optional.
		return false;
	}

	@Override
	protected View createView() {
        // Inflated with no parent; the title is the only part of the shared wait layout that this
        // screen changes.
        final View viewR = View.inflate(this, R.layout.o_wait_generic, null);
        final TextView titleViewTV = (TextView) viewR.findViewById(R.id.title);
        titleViewTV.setText(R.string.title_credit_card_add_default_oobe);

        return viewR;
	}
}
