package com.bn.nook.widget.purchase;

import android.content.Context;
import android.util.AttributeSet;

import com.bn.nook.model.product.Product;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.lib.R;

/**
 * The buy button of a product: in a result list it tells its listener which product and row the
 * user chose. Pressed outside a list, it asks to confirm the purchase of its product, or opens the
 * product's details where buying is restricted.
 */
public class PurchaseFlowButton extends AbstractPurchaseButton {

    /** What a list hears from the purchase buttons of its rows. */
    public interface ButtonListener {
        void onCartUpdated(String ean, int productType, String sampleEan, int price, String title,
                           String imageUrl, String author);

        void onBuySelected(String ean, int productType, String sampleEan);

        void onProductViewed(String id, int row, int contentType, String impressionId,
                             String recommendationDetails, String view);

        void onProductEvent(String view, int type);
    }

    /** What the details page hears of a purchase that this button starts. */
    public interface PurchaseListener {
        void onPurchaseStarted(String ean, int buttonStringId, String offerCode, int milestone, String price,
                               String seedSource, String sampleEan);

        void onPurchaseCancelled(String ean, int buttonStringId, String offerCode);

        void onPurchaseCompleted(String storeEan, int resultCode, int saleType, String offerCode, String assetEan,
                                 String offerId);

        void onPurchaseError(String storeEan, int resultCode);
    }

    /** The account's credit subscription, which a subscription's buy button shows. */
    public interface UserSubscriptionCallback {
        String getSubscriptionStatus();

        int getCreditCount();
    }

    private final java.util.List<PurchaseListener> purchaseListeners = new java.util.ArrayList<>();
    private UserSubscriptionCallback subscriptionCallback;

    private ButtonListener listener;
    private int listPosition = -1;
    private Product product;
    /** The context that inflated the button (the view's own may be a tint wrapper of it). */
    private final Context host;

    public PurchaseFlowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        host = context;
        setOnClickListener(v -> onPressed());
    }

    /** The buy button of the product details page. */
    public PurchaseFlowButton(Context context, Product product, ButtonListener listener, boolean greenStyle) {
        super(context, product, greenStyle);
        host = context;
        this.listener = listener;
        setOnClickListener(v -> onPressed());
        setProduct(product);
    }

    /** Beside another buy button (a subscription's), this one keeps the secondary style. */
    public void canUserPrimaryStyle(boolean canUsePrimary) {
        mGreenStyle = mGreenStyle && canUsePrimary;
        setBackgroundResource(canUsePrimary ? R.drawable.bn_btn_primary : R.drawable.bn_btn_secondary);
    }

    public void setProduct(Product product) {
        this.product = product;
        refresh();
    }

    /** The text of the button: a price goes in its first argument. */
    protected int getBuyForResId() {
        return isViewDetailsOnly() ? R.string.view_details : R.string.btn_buy_for_price;
    }

    protected boolean isBuyRestricted() {
        return DeviceUtils.purchaseDisabled();
    }

    /** Where buying is restricted the button only leads to the product's details. */
    protected boolean isViewDetailsOnly() {
        return isBuyRestricted();
    }

    private void onPressed() {
        if (product == null) {
            return;
        }
        if (isViewDetailsOnly()) {
            CommonLaunchUtils.openDetailsPage(host, product.getEan(), null);
            return;
        }
        if (listener != null) {
            listener.onBuySelected(product.getEan(), product.getProductType(), null);
            return;
        }
        for (PurchaseListener purchaseListener : purchaseListeners) {
            purchaseListener.onPurchaseStarted(product.getEan(), getBuyForResId(), null, 0,
                    product.getFormattedPrice(getContext()), null, product.getSampleEan());
        }
        CommonLaunchUtils.launchPurchaseConfirm(host, product.getEan(), product, null, false);
    }

    public void addPurchaseListener(PurchaseListener purchaseListener) {
        if (!purchaseListeners.contains(purchaseListener)) {
            purchaseListeners.add(purchaseListener);
        }
    }

    /** Whether this button buys a subscription. */
    public boolean isSubscription() {
        return product != null && product.isSubscription();
    }

    public void setUserSubscriptionCallback(UserSubscriptionCallback callback) {
        subscriptionCallback = callback;
        refresh();
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    public void setListPosition(int position) {
        listPosition = position;
    }

    /** Shows the button's state again after its product changed. */
    @Override
    public void refresh() {
        if (isSubscription() && subscriptionCallback != null
                && "ACTIVE".equals(subscriptionCallback.getSubscriptionStatus())) {
            setText(R.string.btn_subscribed);
            setEnabled(false);
        } else if (product != null) {
            setEnabled(true);
            setText(isViewDetailsOnly() ? getContext().getString(getBuyForResId())
                    : getContext().getString(getBuyForResId(), product.getFormattedPrice(getContext())));
        }
        invalidate();
    }
}
