package com.lorvoro.lib.shop;

import android.view.View;

/**
 * The common base of the shop's screens, with the helpers that show and hide their progress and
 * content views.
 */
public abstract class ShopCommonActivity extends ShopCloudRequestActivity {

    public static void showViews(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    public static void hideViews(View... views) {
        setVisibility(View.GONE, views);
    }

    private static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }
}
