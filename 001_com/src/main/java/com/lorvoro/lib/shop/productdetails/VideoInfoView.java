/*
 * Inflates the video info layout into itself; init fills and shows its icon row only for video
 * products and otherwise leaves the row as the layout defines it.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;

public class VideoInfoView extends LinearLayout {

    public VideoInfoView(Context context) {
        this(context, null, -1);
    }

    public VideoInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public VideoInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.product_details__video_info, this, true);
    }

    /**
     * The icons view comes from the layout inflated in the constructor.
     */
    public void init(Product product) {

        if (product.isVideo()) {
            VideoIconsLayout icons = (VideoIconsLayout) findViewById(R.id.icons);
            icons.update(product);
            icons.setVisibility(View.VISIBLE);
        }
    }

}
