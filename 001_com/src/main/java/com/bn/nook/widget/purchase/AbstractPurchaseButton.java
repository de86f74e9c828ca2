package com.bn.nook.widget.purchase;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.LockerEanCache;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.nookinterfaces.PurchaseDownloadInstallCallback;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A button of the product details page that follows its product's purchase, download and
 * install state. Its label's string id is its tag, which the click handlers compare. A purchase
 * takes two taps: the first puts the button's EAN into confirm mode (one EAN at a time, in
 * {@link LockerEanCache#sEanConfirm}), the second asks to buy it.
 */
public class AbstractPurchaseButton extends AppCompatButton implements View.OnClickListener {

    public enum ButtonType { PRIMARY, SECONDARY, GREEN, DROPDOWN_PRIMARY, DROPDOWN_SECONDARY }

    /** The buttons on screen, so that confirm mode can be left on all of them at once. */
    private static final Set<AbstractPurchaseButton> sButtons =
            Collections.newSetFromMap(new WeakHashMap<AbstractPurchaseButton, Boolean>());

    protected final Context mContext;
    protected Product mProduct;
    protected String mEan;
    protected boolean mGreenStyle;
    protected long mCurrentProfileId;
    protected long[] mEntitledProfileIds;
    protected final PurchaseDownloadInstallManager mPurchaseDownloadInstallMgr =
            PurchaseDownloadInstallManager.getInstance();
    protected final PurchaseDownloadInstallCallback mPurchaseDownloadInstallCallback =
            new PurchaseDownloadInstallCallback() {
                @Override
                public void onStateChanged(String ean, PdiState state) {
                    updateButtonState();
                }
            };
    private boolean mExpanded;

    public AbstractPurchaseButton(Context context, Product product) {
        this(context, product, false);
    }

    public AbstractPurchaseButton(Context context, Product product, boolean greenStyle) {
        super(context);
        mContext = context;
        mProduct = product;
        mEan = product == null ? null : product.getEan();
        mGreenStyle = greenStyle;
        mPurchaseDownloadInstallCallback.setInterested(mEan);
        setOnClickListener(this);
    }

    public AbstractPurchaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /** Shows the label and colours of the current state; each kind of button says which. */
    public void updateButtonState() {
    }

    @Override
    public void onClick(View v) {
    }

    public void refresh() {
        updateButtonState();
    }

    /** Sets the label (or the given text) and its id as tag, the style, and whether it can be pressed. */
    public void setButtonTextAndColor(ButtonType buttonType, int strResId, boolean enabled, String overrideText) {
        setText(overrideText != null ? overrideText : getResources().getString(strResId));
        setTag(Integer.valueOf(strResId));
        setEnabled(enabled);
        switch (buttonType) {
            case SECONDARY:
                setBackgroundResource(R.drawable.bn_btn_secondary);
                break;
            case DROPDOWN_PRIMARY:
            case GREEN:
                setBackgroundResource(R.drawable.bn_btn_green_dropdown_right);
                break;
            case DROPDOWN_SECONDARY:
                setBackgroundResource(R.drawable.bn_btn_white_dropdown_right);
                break;
            default:
                setBackgroundResource(R.drawable.bn_btn_primary);
                break;
        }
    }

    /** Sets the label (its id as tag), an icon before it (0 for none) and whether it can be pressed. */
    public void setState(int strResId, int iconResId, boolean enabled) {
        setText(strResId);
        setTag(Integer.valueOf(strResId));
        setCompoundDrawablesRelativeWithIntrinsicBounds(iconResId, 0, 0, 0);
        setEnabled(enabled);
    }

    /** A product that can still be bought: neither bought nor waiting for the purchase's answer. */
    protected boolean isPurchasable(PdiState state) {
        return !state.isPurchased() && state != PdiState.PURCHASE_REQUESTED;
    }

    public boolean isOnConfirm() {
        return !TextUtils.isEmpty(mEan) && mEan.equals(LockerEanCache.sEanConfirm);
    }

    public AbstractPurchaseButton setConfirmState(boolean confirm) {
        if (confirm) {
            LockerEanCache.sEanConfirm = mEan;
        } else if (isOnConfirm()) {
            LockerEanCache.sEanConfirm = "";
        }
        return this;
    }

    /** The profile that buys, and the profiles that the purchase is to be shared with. */
    public void setProfileInfo(long currentProfileId, long[] entitledProfileIds) {
        mCurrentProfileId = currentProfileId;
        mEntitledProfileIds = entitledProfileIds;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public AbstractPurchaseButton setExpanded(boolean expanded) {
        mExpanded = expanded;
        return this;
    }

    /** The user's own copy of the product, or null when the locker doesn't hold it. */
    protected Product getLockerProduct() {
        return mEan == null ? null : LockerEanCache.getInstance().getProduct(mEan);
    }

    /** Leaves confirm mode, and shows every button on screen as it stands again. */
    public static void disableConfirmState() {
        LockerEanCache.sEanConfirm = "";
        for (AbstractPurchaseButton button : sButtons.toArray(new AbstractPurchaseButton[0])) {
            button.updateButtonState();
        }
    }

    public static void dismissAll() {
        disableConfirmState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sButtons.add(this);
        if (mProduct != null) {
            mPurchaseDownloadInstallMgr.registerCallback(mContext, mPurchaseDownloadInstallCallback);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        sButtons.remove(this);
        mPurchaseDownloadInstallMgr.unregisterCallback(mPurchaseDownloadInstallCallback);
        super.onDetachedFromWindow();
    }
}
