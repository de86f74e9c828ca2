/*
 * Shows a confirmation screen for upgrading a product's subscription to its second subscription
 * option. The static start method packs the product into the launching intent, and onCreate reads
 * it back to fill in the title, the per-period price and the full price. onCreate also remembers
 * that option's SKU. The positive button launches the purchase with that SKU when the network
 * check passes, and either button then closes the screen.
 */
package com.lorvoro.lib.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DispatcherFactory;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.view.NookButtonBar;

import fonts.FontLoader;

import html.HtmlUtils;

import com.lorvoro.app.lib.R;

public class UpgradeSubscriptionConfirmationActivity extends AppCompatActivity implements View.OnClickListener {
    private Product product;
    private String productSku;
    private NookButtonBar buttonBar;

    /**
     * The extra key must match the one read in onCreate. FLAG_ACTIVITY_CLEAR_TOP clears any
     * activities above an existing instance of this screen in the task.
     */
    public static void start(Context context, Product product) {
        Intent intent = new Intent(context, UpgradeSubscriptionConfirmationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("product_details_product", Products.getParcelableProduct(product));
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The positive case has no break, but nothing follows it. Both buttons therefore reach
        // finish, and the screen closes whether or not the purchase was launched.
        switch (v.getId()) {
            case R.id.button_positive: {
                if (AppSettingsUtils.ensureNetworkOrPrompt(this)) {
                    CommonLaunchUtils.launchPurchase(this, productSku, product);
                }
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        FontLoader.load(this);

        super.onCreate(savedInstanceState);

        if (EpdUtils.isEpd()) {
            getWindow().setBackgroundDrawableResource(R.drawable.dialog_full_holo_light);
        }

        Bundle extras = getIntent().getExtras();
        setContentView(R.layout.upgrade_subscription_confirmation);
        setTitle(R.string.upgrade_subscription_confirmation_title);

        // This works only when the activity was started through start. Without extras, the call
        // throws a NullPointerException.
        product = extras.getParcelable("product_details_product");

        ((TextView) findViewById(R.id.title)).setText(product.getTitle());

        float[] prices = new float[2];
        String[] skus = new String[2];
        String[] titles = new String[2];
        product.getSubscriptionOptions(prices, skus, titles);
        // Index 1 is the second subscription option, and its SKU is what the positive button buys.
        productSku = skus[1];

        float[] divisors = new float[2];
        DispatcherFactory.fillBillingPeriods(product, divisors);
        // The per-period price is the option price divided by its billing-period divisor. For
        // example, 59.88 with a divisor of 12 gives 4.99. Float division by a zero divisor yields
        // infinity rather than an exception.
        float discountPrice = prices[1] / divisors[1];

        ((TextView) findViewById(R.id.price)).setText(R.string.annual_subscription_tag);
        ((TextView) findViewById(R.id.discount)).setText(
                getString(HtmlUtils.isTaxExcluded() ? R.string.annual_subscription_price_plus_tax_msg:
                                            R.string.annual_subscription_price_msg,
                        product.formatPrice(this, discountPrice),
                        product.formatPrice(this, prices[1])));

        ((TextView) findViewById(R.id.upgrade_subscription_explanation_3rd)).setText(getString(
                R.string.upgrade_subscription_explanation_3rd,
                "https://shop.example/my_library"));

        // Both buttons share onClick, which distinguishes them by view id.
        buttonBar = (NookButtonBar) findViewById(R.id.button_bar);
        buttonBar.setButtonPositiveOnClickListener(this);
        buttonBar.setButtonNegativeOnClickListener(this);
    }
}
