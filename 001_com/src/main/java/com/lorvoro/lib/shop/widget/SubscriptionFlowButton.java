/*
 * Drives the subscribe button for a subscription product that may offer both a monthly and an
 * annual term. The constructor prefers the monthly EAN when one exists, keeps the annual one,
 * registers interest in both with the purchase-download-install callback, and draws the first
 * state. updateButtonState maps the purchase states of both EANs, plus the product's locker, free,
 * declined and subscribed flags, to a label and an enabled flag. onClick reads that label back
 * from the view tag and routes to sign-in, purchase or a confirmation screen, so any new label
 * needs a matching branch in both methods.
 */
package com.lorvoro.lib.shop.widget;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.gpb.sync.v2.SyncGPB;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.widget.purchase.AbstractPurchaseButton;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.shop.SubscriptionConfirmationActivity;
import com.lorvoro.lib.shop.SubscriptionConfirmationActivity2;
import com.lorvoro.lib.shop.UpgradeSubscriptionConfirmationActivity;

import java.util.List;

public class SubscriptionFlowButton extends AbstractPurchaseButton {
    public static final String TAG = SubscriptionFlowButton.class.getSimpleName();

    private final String mAnnualSubscriptionEan;

    public SubscriptionFlowButton(Context context, Product product) {
        super(context, product);
        // Starts from the purchasable EAN; it is replaced below whenever a monthly term EAN is
        // present.
        mEan = product.getPurchaseableEan();

        // Two-slot output arrays filled in place by getTermSubscriptionOptions; the code uses slot
        // 0 as the monthly EAN and slot 1 as the annual EAN.
        float[] price = new float[2];
        String[] eanArray = new String[2];
        String[] currencyCode = new String[2];
        mProduct.getTermSubscriptionOptions(price, eanArray, currencyCode);
        String monthlySubscriptionEan = eanArray[0];
        if (!TextUtils.isEmpty(monthlySubscriptionEan)) {
            mEan  = monthlySubscriptionEan;
        }
        mAnnualSubscriptionEan = eanArray[1];
        //if mAnnualSubscriptionEan is not empty, it has multi purchase options
        // handle the state changed event of the purchase option corresponding eans.
        if (TextUtils.isEmpty(mAnnualSubscriptionEan)) {
            mPurchaseDownloadInstallCallback.setInterested(mEan);
        } else {
            mPurchaseDownloadInstallCallback.setInterested(mEan, mAnnualSubscriptionEan);
        }

        // Runs last so the first drawn state uses the final EAN choice.
        updateButtonState();
    }

    @Override
    public void updateButtonState() {
        //always use the monthly state to judge its state
        PdiState pdiState = mPurchaseDownloadInstallMgr.getState(mEan);
        // Stays STATE_UNKNOWN when there is no annual EAN, so the manager is only queried for EANs
        // that exist.
        PdiState annualPdiState = PdiState.STATE_UNKNOWN;
        if (!TextUtils.isEmpty(mAnnualSubscriptionEan)) {
           annualPdiState =  mPurchaseDownloadInstallMgr.getState(mAnnualSubscriptionEan);
        }
        if (D.D) {
            Log.d(TAG, "Monthly ean downloading state: " + mPurchaseDownloadInstallMgr.getState(mEan));
            if (!TextUtils.isEmpty(mAnnualSubscriptionEan)) {
                Log.d(TAG, "Annual ean downloading state: " + mPurchaseDownloadInstallMgr.getState(mAnnualSubscriptionEan));
            }
        }
        // A pending purchase on either term wins over every other check and shows a disabled
        // processing label.
        if (pdiState == PdiState.PURCHASE_REQUESTED
                || annualPdiState == PdiState.PURCHASE_REQUESTED) {
            setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_processing, false, null);
        } else if (isPurchasable(pdiState) && !annualPdiState.isPurchased()) {
            // An in-locker product with disabled purchase status shows confirm while a
            // confirmation is pending. Otherwise it shows the free-subscription or subscribe
            // label, which onClick turns into the confirm step.
            if (mProduct.isInLocker() && mProduct.getPurchaseStatus()== SyncGPB.PurchaseStatus.DISABLED_STATUS.getNumber()) {
                if (isOnConfirm()) {
                    setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_confirm, true, null);
                } else {
                    if (mProduct.isSubscription() && mProduct.isFree()) {
                        setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_free_subscription, true, null);
                    } else {
                        setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_subscribe, true, null);
                    }
                }
            } else {
                // Outside the in-locker case, free subscriptions get their own label and declined
                // purchases are offered as an upgrade. Every other case is offered as a free
                // trial.
                if (mProduct.isSubscription()) {
                    if (mProduct.isFree()) {
                        setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_free_subscription, true, null);
                    } else if (mProduct.getPurchaseStatus() == Product.PURCHASE_STATUS_DECLINED) {
                        setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_upgrade_subscription, true, null);
                    } else {
                        setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_free_trial, true, null);
                    }
                } else {
                    setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_free_trial, true, null);
                }
            }
        }  else {
            final List<ProductInfo.PurchaseOption> purchaseOptionList = mProduct.getPurchaseOptionList();
            // An upgrade needs more than one purchase option, an active subscription and no owned
            // annual term. An empty fulfillment EAN then counts as upgradable. Otherwise, when
            // both EANs are known, it is upgradable only if the fulfilled EAN is the monthly one.
            // Example: with monthly M and annual A, fulfilled M gives upgrade and fulfilled A
            // gives subscribed; with no annual EAN, fulfilled M gives subscribed.
            boolean isUpgrade = !annualPdiState.isPurchased() && purchaseOptionList != null
                    && purchaseOptionList.size() > 1 && mProduct.isSubscribed();
            if (isUpgrade) {
                String upgradePurchaseEan = mProduct.getFulfillmentEan();
                isUpgrade = TextUtils.isEmpty(upgradePurchaseEan);
                if (!isUpgrade) {
                    if (!TextUtils.isEmpty(mAnnualSubscriptionEan) && !TextUtils.isEmpty(mEan)) {
                        isUpgrade = TextUtils.equals(mEan, upgradePurchaseEan);
                    }
                }
            }
            if (isUpgrade) {
                setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_upgrade_subscription, true, null);
            } else {
                // This label is shown disabled, and no branch in onClick handles it.
                setButtonTextAndColor(ButtonType.PRIMARY, R.string.btn_subscribed, false, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is compared against string resource ids, so it carries the label id of the
        // current state; a view without a tag is ignored.
        Integer val = (Integer) v.getTag();
        if (val == null) return;

        // A user who is not signed in is sent to setup first. The cast requires mContext to be an
        // Activity, and low-RAM devices pass false as the last argument.
        if (!SystemUtils.isProvisionedDueToSignIn(mContext)) {
            ActivityManager am = (ActivityManager) ((Activity) mContext).getSystemService(Context.ACTIVITY_SERVICE);
            SystemUtils.startOobeIfNotSignedIn(mContext, null, !am.isLowRamDevice());
            return;
        }
        if (val == R.string.btn_confirm) {
            if (SystemUtils.isConnectedHandleReconnect(mContext)) {
                // The pending confirmation is cleared and the purchase launched only when a
                // connection is available.
                LockerEanCache.sEanConfirm = "";
                CommonLaunchUtils.launchPurchase(mContext, mEan, mProduct);
            }
        } else if (val == R.string.btn_subscribe) {
            List<ProductInfo.PurchaseOption> purchaseOptionList = mProduct.getPurchaseOptionList();
            // Several purchase options open the option-picking confirmation screen. A single
            // option records this EAN as pending confirmation in the shared cache and redraws the
            // button in place.
            if (purchaseOptionList != null && purchaseOptionList.size() > 1) {
                SubscriptionConfirmationActivity2.start(mContext, mProduct);
            } else {
                LockerEanCache.sEanConfirm = mEan;
                updateButtonState();
            }
        } else if (val == R.string.btn_free_subscription || val == R.string.btn_free_trial) {
            List<ProductInfo.PurchaseOption> purchaseOptionList = mProduct.getPurchaseOptionList();
            if (purchaseOptionList != null && purchaseOptionList.size() > 1) {
                SubscriptionConfirmationActivity2.startInFreeTrialMode(mContext, mProduct);
            } else {
                // With a single option, CLEAR_TOP clears any activities above an existing
                // confirmation activity in the task. The product is passed as a parcelable extra
                // under "product_details_product".
                Intent i = new Intent(mContext, SubscriptionConfirmationActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("product_details_product", Products.getParcelableProduct(mProduct));
                mContext.startActivity(i);
            }
        }else if (val == R.string.btn_upgrade_subscription) {
            UpgradeSubscriptionConfirmationActivity.start(mContext, mProduct);
        }
    }

}
