package com.lorvoro.lib.shop.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.bn.nook.widget.purchase.AbstractPurchaseButton;

import java.util.Arrays;

/**
 * A button of the details page that stands for other EANs too (the issues of a bundle): the page
 * follows the purchase and download states of those EANs as its own.
 */
public class InterestedEansButton extends AbstractPurchaseButton {
    private String[] interestedEans = new String[0];

    public InterestedEansButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String[] getInterestedEans() {
        return interestedEans;
    }


    public boolean containsEan(String ean) {
        return Arrays.asList(interestedEans).contains(ean);
    }
}
