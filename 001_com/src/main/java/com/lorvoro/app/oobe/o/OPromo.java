/*
 * Shows a promotion's title, message, optional picture and button label, taken from the
 * description OobeApplication holds. Tapping the button hands control back to OobeApplication, and
 * Back is ignored, so the button is the only way forward from this screen.
 */
package com.lorvoro.app.oobe.o;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.platform.PlatformIface;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.OobeApplication;
import com.lorvoro.styleutils.NookStyle;

/**
 * Shows the promotion attached to the account, as the promo loader fetched it; its button ends the
 * promo step.
 */
public class OPromo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);

        if (OobeApplication.isOobePortraitModeOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.o_promo);
        OobeApplication.PromoDescription promo = OobeApplication.getInstance().getPromoDescriptionOrNull();
        ((TextView) findViewById(R.id.title)).setText(promo.text1);
        ((TextView) findViewById(R.id.message)).setText(promo.text2);
        // Without a bitmap the image view keeps whatever the layout gives it.
        if (promo.bitmap != null) {
            ((ImageView) findViewById(R.id.image)).setImageBitmap(promo.bitmap);
        }
        Button button = (Button) findViewById(R.id.btnContinue);
        // The layout's label is replaced by the one the promo supplies.
        button.setText(promo.buttonName);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The promo step ends only through this call, which receives this activity as the
                // screen to leave.
                OobeApplication.getInstance().reportPromoHasBeenHandled(OPromo.this);
            }
        });

        PlatformIface.disableMultiWindow(this);
    }

    /**
     * Swallowing Back keeps the user on the promo until the button is tapped.
     */
    @Override
    public void onBackPressed() {
        //prevent back button
    }
}
