package sideload;

import android.app.Activity;

import com.bn.nook.model.product.Products;

/**
 * Keeps the shop's product states (the products the shop screens fetched) in step with the
 * screens that show them.
 */
public final class ProductStateUpdater {

    private ProductStateUpdater() {
    }

    /**
     * A store screen stopped: the products it fetched are dropped, so the next screen reads their
     * states afresh.
     */
    public static void onActivityStopped(Activity activity) {
        Products.releasePurchasableProductCache();
    }
}
