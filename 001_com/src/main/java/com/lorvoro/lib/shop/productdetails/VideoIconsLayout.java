/*
 * Rebuilds a row of small video badges for a product. update clears the row, then adds an icon for
 * the first video rating when a drawable exists for it, followed by HD, closed-caption and UV
 * icons when the product has each. Every icon is a wrap-content ImageView, and all but the first
 * get a left margin.
 */
package com.lorvoro.lib.shop.productdetails;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.drawable.VideoIconsDrawable;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;

import java.util.List;

public class VideoIconsLayout extends LinearLayout {
    private static final String TAG = VideoIconsLayout.class.getSimpleName();
    private Context mContext;

    public VideoIconsLayout(Context context) {
        super(context);
        mContext = context;
    }

    public VideoIconsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public VideoIconsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void update(Product product) {
        removeAllViews();

        // only the first rating is shown
        List<ProductInfo.RatingInfo> ratingList =  product.getVideoRating();
        if(ratingList != null && !ratingList.isEmpty()) {

            // Only index 0 is read; an entry without a rating, or one with no matching drawable,
            // adds no icon.
            ProductInfo.RatingInfo ratingInfo = ratingList.get(0);
            if(ratingInfo.hasRating()) {
                Integer drawableId = VideoIconsDrawable.getVideoRatingDrawableId(ratingInfo.getRatingType(), ratingInfo.getRating());
                if(drawableId != null){
                    addView(getVideoIconImageView(drawableId));
                }
            }
        }

        boolean hasHD = ProductDetailsUtil.supportHD(product);
        if (hasHD) {
            View hdView = getVideoIconImageView(R.drawable.bn_ic_mpaa_hd);
            addView(hdView);
        }

        if (product.isCCAvailable()) {
            View ccView = getVideoIconImageView(R.drawable.bn_ic_mpaa_cc);
            addView(ccView);
        }

        if (product.getIsUV()) {
            View uvView = getVideoIconImageView(R.drawable.bn_ic_mpaa_uv);
            addView(uvView);
        }
    }

    private View getVideoIconImageView(int drawableResId) {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(drawableResId);
        setChildLayoutParams(imageView);
        return imageView;
    }

    /**
     * A fresh ImageView has no layout params, so default LinearLayout params are generated; params
     * of another type are converted and matching ones are reused.
     */
    private void setChildLayoutParams(View child) {
        ViewGroup.LayoutParams vlp = child.getLayoutParams();

        LinearLayout.LayoutParams lp;
        if (vlp == null) {
            lp = (LinearLayout.LayoutParams) generateDefaultLayoutParams();
        } else if (!checkLayoutParams(vlp)) {
            lp = (LinearLayout.LayoutParams) generateLayoutParams(vlp);
        } else {
            lp = (LinearLayout.LayoutParams) vlp;
        }

        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;

        // This runs before the child is added, so the count is the number of icons already placed:
        // with a rating and an HD icon, the rating gets no margin and the HD icon gets 12 pixels.
        if (getChildCount() > 0) {
            lp.leftMargin = 12;
        }

        child.setLayoutParams(lp);
    }

}
