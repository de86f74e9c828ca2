package com.lorvoro.lib.shop.productdetails;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.model.product.Product;
import com.bumptech.glide.Glide;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.shop.common.util.AbstractGetProductTask;

/**
 * The head of the details page: the product's cover over its extra message (publication date,
 * availability) and the count of its customer reviews, which leads to them. Dragged down from the
 * top of the page the cover grows to its full height, and it shrinks back when dragged up.
 */
public class BlurredCoverContentView extends LinearLayout {

    /** Hears the cover. */
    public interface OnCoverActionListener {
        /** The cover is bound; touchScrolledTop when the page shows it at its top. */
        void onCoverLoaded(boolean touchScrolledTop);

        void jumpToCustomerReviews();
    }

    private final ImageView cover;
    private final TextView extraMessage;
    private final TextView reviewsCount;
    private final int collapsedHeight;
    private final int expandedHeight;
    private OnCoverActionListener listener;
    private Product product;
    private boolean expanded;
    private boolean coverReady;
    private ValueAnimator animator;

    public BlurredCoverContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        collapsedHeight = (int) (200 * density);
        expandedHeight = (int) (360 * density);
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(cover, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, collapsedHeight));
        extraMessage = new TextView(context);
        addView(extraMessage);
        reviewsCount = new TextView(context);
        reviewsCount.setOnClickListener(v -> {
            if (listener != null) {
                listener.jumpToCustomerReviews();
            }
        });
        addView(reviewsCount);
    }

    /** Binds the product; a page shown again within its first five seconds keeps the cover at the top. */
    public void update(AbstractGetProductTask.ProductHolder holder, long currentTime, OnCoverActionListener listener,
                       BnCloudRequestSvcManager cloudRequestHandler) {
        this.listener = listener;
        this.product = holder.product;
        String uri = product.getLocalCoverImageUri();
        if (uri == null || uri.isEmpty()) {
            uri = product.getCoverImageUri();
        }
        Glide.with(this).load(uri).into(cover);
        updateExtraMessage();
        coverReady = true;
        if (listener != null) {
            listener.onCoverLoaded(currentTime <= 5000L);
        }
    }

    public void updateExtraMessage() {
        if (product != null) {
            ProductDetailsUtil.updateExtraMessage(getContext(), extraMessage, product);
        }
    }

    public void setCustomerReviewsCount(int count) {
        reviewsCount.setText(count > 0 ? getResources().getString(R.string.pd_customer_reviews_title) + " (" + count + ")"
                : getResources().getString(R.string.no_customer_reviews));
    }

    public boolean isCoverReady() {
        return coverReady;
    }

    /** Only a cover that is shown grows. */
    public boolean getExpandable() {
        return coverReady && getVisibility() == VISIBLE;
    }

    public boolean getExpandState() {
        return expanded;
    }

    /** How far a drag of diffY goes past the cover's range: above it positive, below it negative. */
    public int getOverDiff(float diffY) {
        int target = (int) ((expanded ? expandedHeight : collapsedHeight) + diffY);
        if (target > expandedHeight) {
            return target - expandedHeight;
        }
        if (target < collapsedHeight) {
            return target - collapsedHeight;
        }
        return 0;
    }

    /** Follows a drag of diffY from the current state. */
    public void expand(float diffY) {
        int target = (int) ((expanded ? expandedHeight : collapsedHeight) + diffY);
        setCoverHeight(Math.max(collapsedHeight, Math.min(expandedHeight, target)));
    }

    public void autoExpandOrCollapse(boolean expand) {
        animateTo(expand, 300);
    }

    public void autoCollapseAnimation(long durationMs) {
        animateTo(false, durationMs);
    }

    /** Back to the collapsed cover at once. */
    public void reset() {
        if (animator != null) {
            animator.cancel();
        }
        expanded = false;
        setCoverHeight(collapsedHeight);
    }

    public void release() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        listener = null;
        product = null;
    }

    private void animateTo(boolean expand, long durationMs) {
        if (animator != null) {
            animator.cancel();
        }
        expanded = expand;
        animator = ValueAnimator.ofInt(cover.getLayoutParams().height, expand ? expandedHeight : collapsedHeight);
        animator.setDuration(durationMs);
        animator.addUpdateListener(a -> setCoverHeight((Integer) a.getAnimatedValue()));
        animator.start();
    }

    private void setCoverHeight(int height) {
        ViewGroup.LayoutParams params = cover.getLayoutParams();
        params.height = height;
        cover.setLayoutParams(params);
    }
}
