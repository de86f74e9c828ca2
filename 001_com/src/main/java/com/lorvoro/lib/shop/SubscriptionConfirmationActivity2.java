/*
 * Launch entry points that open this subclass of the confirmation screen. Each one passes the
 * product as a parcelable extra and always sets the free-trial flag explicitly, so the parent's
 * isFree() default never applies to these launches.
 */
package com.lorvoro.lib.shop;

import android.content.Context;
import android.content.Intent;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;

/**
 * The subscription confirmation for a periodical with several terms, opened to subscribe or to
 * start the free trial.
 */
public class SubscriptionConfirmationActivity2 extends SubscriptionConfirmationActivity {

    public static void start(Context context, Product product) {
        start(context, product, false);
    }

    public static void startInFreeTrialMode(Context context, Product product) {
        start(context, product, true);
    }

    private static void start(Context context, Product product, boolean freeTrial) {
        Intent intent = new Intent(context, SubscriptionConfirmationActivity2.class);
        // With CLEAR_TOP, when an instance of this screen already exists in the task, the
        // activities above it are closed instead of a new copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("product_details_product", Products.getParcelableProduct(product));
        intent.putExtra(EXTRA_FREE_TRIAL, freeTrial);
        context.startActivity(intent);
    }
}
