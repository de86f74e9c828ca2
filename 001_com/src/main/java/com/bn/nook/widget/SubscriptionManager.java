package com.bn.nook.widget;

import android.content.Context;

import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.view.SafeToast;

/**
 * The details page's subscription actions: managing the subscription of a product, and telling
 * how a cancellation ended.
 */
public class SubscriptionManager {

    /** Opens the management of a product's subscription. */
    public interface Listener {
        void onManageSubscription(Product product);
    }

    private final Context context;
    private final Listener listener;

    public SubscriptionManager(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void manageSubscription(Product product) {
        if (product != null && listener != null) {
            listener.onManageSubscription(product);
        }
    }

    /** Tells whether the cancellation of the product's subscription went through. */
    public void showCancelResult(Product product, boolean failed) {
        SafeToast.createFromResource(context, failed ? R.string.cancel_subscription_failed
                : R.string.cancel_subscription_succeeded, 1).show();
    }
}
