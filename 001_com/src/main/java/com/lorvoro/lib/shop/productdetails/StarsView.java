package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of rating stars on the product details page: each star is full, half or empty after
 * {@link #setRating}, drawn with the images that {@link #setStyle} gives.
 */
public class StarsView extends LinearLayout {

    private int fullRes;
    private int halfRes;
    private int emptyRes;
    private float rating;

    public StarsView(Context context) {
        this(context, null);
    }

    public StarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setStyle(int full, int half, int empty, int margin, int count) {
        fullRes = full;
        halfRes = half;
        emptyRes = empty;
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView star = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(margin);
            addView(star, lp);
        }
        setRating(rating);
    }

    /** Gives each star the same square size in pixels. */
    public void setSize(int size) {
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            lp.width = size;
            lp.height = size;
            getChildAt(i).setLayoutParams(lp);
        }
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
        for (int i = 0; i < getChildCount(); i++) {
            int res = rating >= i + 1 ? fullRes : rating >= i + 0.5f ? halfRes : emptyRes;
            ((ImageView) getChildAt(i)).setImageResource(res);
        }
    }
}
