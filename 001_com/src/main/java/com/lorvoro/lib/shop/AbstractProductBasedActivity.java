package com.lorvoro.lib.shop;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;

/**
 * A screen about one title: the EAN of "product_details_ean" (or of the product handed in), and
 * the product, which a subclass takes from the intent or which is fetched (the shop's product, from
 * its cache or the cloud) once the screen is created. The subclass is told when the fetch starts,
 * ends and fails.
 */
public abstract class AbstractProductBasedActivity extends AppCompatActivity {
    protected Product product;

    protected abstract void onLoadingStarted();

    protected abstract void onProductLoaded();

    protected abstract void onProductRetrievalError();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        loadProductFromCloud();
    }

    /** Fetches the product of the screen's EAN off the main thread, then tells the subclass. */
    protected void loadProductFromCloud() {
        final String ean = getProductType();
        if (TextUtils.isEmpty(ean)) {
            onProductRetrievalError();
            return;
        }
        onLoadingStarted();
        new Thread(() -> {
            Product fetched = Products.newPurchasableProductFromEanBlocking(getApplicationContext(), ean);
            Product loaded = fetched != null && fetched.isValid() ? ParcelableProduct.copyOf(fetched) : null;
            if (fetched != null) {
                fetched.close();
            }
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                if (loaded == null) {
                    onProductRetrievalError();
                } else {
                    product = loaded;
                    onProductLoaded();
                }
            });
        }).start();
    }

    public Product getLoadedProduct() {
        return product;
    }

    /** The EAN of the title (the subclasses hand it on where an EAN goes). */
    public String getProductType() {
        String ean = getIntent().getStringExtra("product_details_ean");
        return TextUtils.isEmpty(ean) && product != null ? product.getEan() : ean;
    }

    public boolean isCreditPurchase() {
        return getIntent().getBooleanExtra("extra_is_credit_purchase", false);
    }
}
