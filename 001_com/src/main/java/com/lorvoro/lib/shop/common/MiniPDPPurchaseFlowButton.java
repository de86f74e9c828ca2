package com.lorvoro.lib.shop.common;

import android.content.Context;
import android.util.AttributeSet;

import com.bn.nook.app.NookApplication;
import com.bn.nook.widget.purchase.PurchaseFlowButton;

import com.lorvoro.app.lib.R;

/**
 * Custom PurchaseFlowButton that allows us to provide text on the button in accord with the current mini pdp screen
 */
public class MiniPDPPurchaseFlowButton extends PurchaseFlowButton {

    public MiniPDPPurchaseFlowButton(Context _context, AttributeSet attrs) {
        super(_context,attrs);
    }

    @Override
    protected int getBuyForResId() {
        // A details-only button shows view-details text instead of a price.
        if (isViewDetailsOnly()) {
            return R.string.view_details;
        }
        return R.string.btn_buy_for_price_minipdp; //buy for minipdp rather than generic buy for
    }

    /**
     * Buying is restricted whenever the application lacks feature 75.
     */
    @Override
    protected boolean isBuyRestricted() {
        return !NookApplication.hasFeature(75);
    }
}
