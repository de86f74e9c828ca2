package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.app.oobe.OobeUtils;
import com.lorvoro.styleutils.NookStyle;

/**
 * The step after a successful registration, and again after each account step: a wait screen that
 * opens the next account step that OobeApplication asks for, the promo loader first, then the
 * credit card, then the profile.
 */
public class OConfirmAccountLoader extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);

        if (OobeApplication.isOobePortraitModeOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.o_wait_generic);
        ((TextView) findViewById(R.id.title)).setText(R.string.oobe_confirm_account_title);
        PlatformIface.disableMultiWindow(this);

        OobeApplication.AccountLoaderState state = OobeApplication.getInstance().getAccountLoaderState(this);
        Log.d("Oobe", "OConfirmAccountLoader: " + state);
        switch (state) {
            case PROMO_LOADER:
                OobeUtils.startActivity(this, true, OPromoLoader.class);
                break;
            case CREDIT_CARD_RETRIEVE:
                OobeUtils.startActivity(this, true, OCreditCardCheckDefault.class);
                break;
            case CREDIT_CARD_MASTER_DATA:
                // The master data comes back as this screen's result, for the add-card form.
                OobeUtils.startActivityForResult(this, false, OCreditCardAddMasterData.class, null, 1030);
                break;
            default:
                // No credit-card step applies, so the run goes on to the profile.
                OobeApplication.getInstance().reportCreditCardHasBeenHandled(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1030) {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("cc_master_data")) {
                OobeApplication.getInstance().reportCreditCardMasterData(this, data.getByteArrayExtra("cc_master_data"));
            } else {
                // Without master data no card can be added, and the run goes on without one.
                OobeApplication.getInstance().reportCreditCardHasBeenHandled(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        //prevent back button
    }
}
