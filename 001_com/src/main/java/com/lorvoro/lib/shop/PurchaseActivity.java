package com.lorvoro.lib.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.lib.shop.common.util.ShopPreferences;
import com.lorvoro.util.AndroidUtils;

/**
 * The purchase of a title (action com.encore.intent.action.purchase, which the purchase
 * confirmation, the subscription screens and the video buy button send with the title's EAN and
 * product). Behind the purchase passcode (the account's password, PasswordPurchaseActivity), it
 * asks the cloud service to buy the title (com.bn.nook.intent.action.do.purchase) and waits for its
 * answer (com.bn.nook.intent.action.purchase.complete); the cloud layer shows a refused purchase as
 * an error. Where purchases go through the web store, the title's store page opens instead. The
 * screen ends with RESULT_OK once the title is bought, else with RESULT_CANCELED.
 */
public class PurchaseActivity extends AppCompatActivity {
    private static final int REQUEST_PASSWORD = 1;

    private String ean;
    private boolean waiting;

    private final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ean.equals(intent.getStringExtra("com.bn.intent.extra.purchase.ean"))) {
                PurchaseActivity.this.setResult(intent.getBooleanExtra("com.bn.intent.extra.purchase.error", false) ? RESULT_CANCELED : RESULT_OK);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        ean = getIntent().getStringExtra("product_details_ean");
        if (TextUtils.isEmpty(ean)) {
            finish();
        } else if (savedInstanceState == null) {
            if (ShopPreferences.isPasswordProtectionEnabled()) {
                startActivityForResult(new Intent(this, PasswordPurchaseActivity.class), REQUEST_PASSWORD);
            } else {
                purchase();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PASSWORD) {
            if (resultCode == RESULT_OK) {
                purchase();
            } else {
                finish();
            }
        }
    }

    private void purchase() {
        Product product = getIntent().getParcelableExtra("product_details_product");
        if (DeviceUtils.isPurchaseEnableViaWeb() && (product == null || !product.isFree())) {
            String url = product != null ? Products.getSharingUrl(this, product) : Products.getSharingUrl(this, ean);
            if (url != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            finish();
            return;
        }
        ActivityHelper.registerReceiver(this, completeReceiver, new IntentFilter("com.bn.nook.intent.action.purchase.complete"));
        waiting = true;
        Intent intent = new Intent("com.bn.nook.intent.action.do.purchase");
        intent.putExtra("com.bn.intent.extra.do.purchase.ean", ean);
        long[] profileIds = getIntent().getLongArrayExtra("product_details_entitled_profile_ids");
        if (profileIds != null) {
            intent.putExtra("com.bn.intent.extra.do.purchase.profileId.list", profileIds);
        }
        int rentalDays = getIntent().getIntExtra("com.bn.intent.extra.do.purchase.rental.days", 0);
        if (rentalDays != 0) {
            intent.putExtra("com.bn.intent.extra.do.purchase.rental.days", rentalDays);
        }
        AndroidUtils.sendBroadcastForO(this, intent);
    }

    @Override
    protected void onDestroy() {
        if (waiting) {
            ActivityHelper.unregisterReceiver(this, completeReceiver);
        }
        super.onDestroy();
    }
}
