package com.lorvoro.home.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.util.LaunchUtils;

/**
 * Opens the product that a home-screen widget hands over in the "widget.product" extra, then
 * finishes.
 */
public class LaunchProductWrapperActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            ParcelableProduct product = intent.getParcelableExtra("widget.product");
            if (product != null) {
                LaunchUtils.launchProduct2(this, product);
            }
        }
        finish();
    }
}
