package com.lorvoro.lib.library;

import android.app.Activity;
import android.os.Bundle;

import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Products;

/**
 * Asks whether the title of the "extra_product_ean" extra may download over the cellular network,
 * for callers that have no activity to show the question (CommonLaunchUtils.openCellularConfirmation),
 * and finishes once the dialog goes.
 */
public class DownloadOnCellularConfirmationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String ean = getIntent().getStringExtra("extra_product_ean");
        ParcelableProduct product = Products.newParcelableLockerProduct(this, ean);
        if (product == null) {
            finish();
            return;
        }
        Products.triggerDownloadFromWidget(this, ean, product, this);
    }
}
