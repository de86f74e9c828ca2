/*
 * Shows a non-cancelable confirm-or-cancel dialog for a purchase error passed in through intent
 * extras, and finishes once that dialog is dismissed. onCreate reads the title, message, error
 * code and EANs, then looks up the product, using the subscription EAN when one is given. Confirm
 * records a completed status in analytics and launches the purchase again. Cancel broadcasts a
 * refresh, reports the purchase with the current entitlement, and for subscription content opens
 * that subscription's details.
 */
package com.lorvoro.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.model.EntitlementChecker;
import app.model.ProfileHelper;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.view.NookDialog;

import com.lorvoro.app.lib.R;

public class PurchaseErrorDialogActivity extends AppCompatActivity {

    private String title;
    private String message;
    private String errorCode;
    private String ean;
    private String subscriptionEan;
    private Product product;
    private NookDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // With no extras there is nothing to show, so the activity finishes before any lookup.
        if (data == null) {
            finish();
            return;
        }

        title = data.getString("title");
        message = data.getString("message");
        errorCode = data.getString("errcode");
        ean = data.getString("com.bn.nook.purchase.error.ean");
        subscriptionEan = data.getString("com.bn.intent.extra.do.purchase.subscription.ean");

        // The subscription EAN takes precedence over the item EAN for the product lookup.
        if (subscriptionEan == null) {
            product = Products.getSocialProduct(this, ean, null);

        } else {
            product = Products.getSocialProduct(this, subscriptionEan, null);
        }
        // Any error code other than these two calls finish().
        if (!"AD8004".equals(errorCode) && !"AD8005".equals(errorCode)) {
            finish();
        }

        Log.d("PurchaseErrorDialogActivity", "Purchase error : Message "+message+" errorcode:"+errorCode+" Ean = "+ean+" Subscription Ean = "+subscriptionEan);
        showPriceMismatchDialog();


    }

    private void showPriceMismatchDialog() {
        NookDialog.Builder priceDialog = new NookDialog.Builder(this);
        priceDialog.setCancelable(false);
        priceDialog.setTitle(title);
        priceDialog.setMessage(message);
        priceDialog.setPositiveButton("Confirm Purchase", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsManager.getInstance().purchaseData.priceMismatchPurchaseStatus = "Completed";
                // launchPurchase gets the item EAN, not the subscription EAN, together with the
                // product found in onCreate.
                CommonLaunchUtils.launchPurchase(PurchaseErrorDialogActivity.this, ean, product);
                PurchaseErrorDialogActivity.this.dialog.dismiss();
            }
        });
        priceDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("com.bn.nook.intent.action.refresh.on.price.change.error");
                ActivityHelper.sendBroadcast(PurchaseErrorDialogActivity.this, intent);
                AnalyticsManager.getInstance().purchaseData.priceMismatchPurchaseStatus = "Cancelled";
                // The entitlement check uses the current profile's id and the item EAN.
                AnalyticsManager.reportPurchase(ean, EntitlementChecker.isEntitled(getContentResolver(), ProfileHelper.getCurrentProfile(getContentResolver()).getId(), ean));
                if (product.isSubscriptionContent()) {
                    // Falls back to the product's own subscription EAN when the intent gave none.
                    if (subscriptionEan == null) {
                        subscriptionEan = product.getSubscriptionEan();
                    }

                    showProductDetails(PurchaseErrorDialogActivity.this, subscriptionEan);
                }
                PurchaseErrorDialogActivity.this.dialog.dismiss();
            }
        });
        dialog = priceDialog.create();
        // Both buttons dismiss explicitly, so every way out of the dialog ends in this listener,
        // which finishes the activity.
        dialog.setOnDismissListener(dialog -> finish());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }


    /**
     * Opens the shop details screen for ean, with FLAG_ACTIVITY_CLEAR_TOP and a description of the
     * caller's component supplied by CommonLaunchUtils.
     */
    public static void showProductDetails(Context context, String ean) {
        Intent intent = new Intent();
        intent.setAction("com.lorvoro.lib.shop.action.show.details");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("product_details_ean", ean);
        intent.putExtra("component_name", CommonLaunchUtils.getComponentDescription(context));
        context.startActivity(intent);
    }

}
