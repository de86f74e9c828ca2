package com.lorvoro.lib.shop.productdetails;

import android.view.View;

import java.util.List;

/**
 * The buttons that the details page shows now (each tagged with its label's string id), so that
 * its menu leaves out the actions they already offer.
 */
public final class ProductDetailsButtons {
    public static volatile List<View> views;

    private ProductDetailsButtons() {
    }
}
