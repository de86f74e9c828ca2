/*
 * Shows an app's screenshots in a row that scrolls sideways: init clears the row and adds one
 * Glide-loaded image per screenshot URL, each at the height of the current Size. The height is
 * read only inside init, so setScreenshotsSize takes effect at the next init.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bn.nook.model.product.Product;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The screenshots of an app on its details page, in a row that scrolls sideways.
 */
public class ScreenshotsView extends HorizontalScrollView {

    /** The height of the screenshots, in dp. */
    public enum Size {
        /**
         * Heights are in dp and are turned into pixels in init.
         */
        SMALL(160), LARGE(320);

        final int heightDp;

        Size(int heightDp) {
            this.heightDp = heightDp;
        }
    }

    /**
     * The one child that a HorizontalScrollView allows; every image goes into it.
     */
    private final LinearLayout row;
    private Size size = Size.LARGE;

    public ScreenshotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    public void setScreenshotsSize(Size size) {
        this.size = size;
    }

    public void init(Product product) {
        // Clearing first keeps a second init from appending to the old images; a null URL list
        // leaves the row empty.
        row.removeAllViews();
        List<String> urls = product.getAppScreenshotUrls();
        if (urls == null) {
            return;
        }
        // At a density of 2.0, LARGE gives 640 pixels and SMALL gives 320.
        int height = (int) (size.heightDp * getResources().getDisplayMetrics().density);
        for (String url : urls) {
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            // The right padding spaces the images by a sixteenth of their height, 40 pixels at
            // 640; the width wraps the bounds that adjustViewBounds derives.
            image.setPadding(0, 0, height / 16, 0);
            row.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
            Glide.with(this).load(url).into(image);
        }
    }
}
