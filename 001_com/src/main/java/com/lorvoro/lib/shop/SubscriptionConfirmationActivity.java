/*
 * Shows a confirmation screen for a periodical subscription. onCreate reads the product from the
 * intent, adds one radio button for each term that has an EAN, and checks the first. onClick turns
 * the checked button back into an index into eans and launches the purchase. Both methods depend
 * on the rule that a button's id is its index + 1, so they must change together.
 */
package com.lorvoro.lib.shop;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.model.product.Product;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.view.NookButtonBar;

/**
 * Confirms a periodical's subscription: the product's terms (monthly, annual) to choose from, or
 * its only term; the positive button asks to buy the chosen term, either button closes the screen.
 */
public class SubscriptionConfirmationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * When a caller leaves this out, it defaults to the product's isFree(), so only free products
     * get the free-trial title.
     */
    static final String EXTRA_FREE_TRIAL = "extra_free_trial";

    private Product product;
    /**
     * Slot 0 holds the monthly term's EAN and slot 1 the annual one, filled in place by
     * getTermSubscriptionOptions; an empty slot means the product has no such term.
     */
    private final String[] eans = new String[2];
    private RadioGroup options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_confirmation);
        product = getIntent().getParcelableExtra("product_details_product");
        // With no product there is nothing to confirm, so the screen closes before any view reads
        // the product.
        if (product == null) {
            finish();
            return;
        }
        boolean freeTrial = getIntent().getBooleanExtra(EXTRA_FREE_TRIAL, product.isFree());
        setTitle(freeTrial ? R.string.pd_periodical_free_trial_subscription : R.string.btn_subscribe);
        ((TextView) findViewById(R.id.title)).setText(product.getTitle());

        float[] prices = new float[2];
        // Fills prices and eans in place by term index; the third array is passed but never read
        // afterwards.
        product.getTermSubscriptionOptions(prices, eans, new String[2]);
        options = findViewById(R.id.subscription_options);
        int[] labels = {R.string.pd_periodical_monthly_subscription_price_simple, R.string.annual_subscription_tag};
        for (int i = 0; i < 2; i++) {
            if (TextUtils.isEmpty(eans[i])) {
                continue;
            }
            RadioButton option = new RadioButton(this);
            // Ids are index + 1, and onClick subtracts 1 to get the index back; e.g. the annual
            // button gets id 2 and maps to eans[1]. With nothing checked, the group gives -1,
            // which becomes -2 and falls back to the product's purchasable EAN.
            option.setId(i + 1);
            // The monthly label is a format string that takes the price; the annual label is a
            // plain tag with the price added after a space.
            option.setText(i == 0 ? getString(labels[0], product.formatPrice(this, prices[0]))
                    : getString(labels[1]) + " " + product.formatPrice(this, prices[1]));
            options.addView(option);
        }
        // Checks the first term offered, monthly when it exists; with no terms the group stays
        // empty and onClick uses the fallback EAN.
        if (options.getChildCount() > 0) {
            options.check(options.getChildAt(0).getId());
        }
        NookButtonBar buttonBar = findViewById(R.id.button_bar);
        buttonBar.setButtonPositive(R.string.btn_confirm);
        buttonBar.setButtonPositiveOnClickListener(this);
        buttonBar.setButtonNegativeOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The purchase starts only for the positive button and only when ensureNetworkOrPrompt
        // returns true; every other case just closes the screen.
        if (v.getId() == R.id.button_positive && AppSettingsUtils.ensureNetworkOrPrompt(this)) {
            int chosen = options.getCheckedRadioButtonId() - 1;
            String ean = chosen >= 0 ? eans[chosen] : product.getPurchaseableEan();
            CommonLaunchUtils.launchPurchase(this, ean, product);
        }
        finish();
    }
}
