/*
 * Frame layout that wraps a BoundingBoxView and places a text label beneath the cover image.
 * onMeasure measures the label against the cover's width and caches that width and a left offset.
 * onLayout uses those cached values to center the label under the cover, clamped so the label
 * stays inside the frame.
 */
package com.lorvoro.home.widget;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.lorvoro.productview.BoundingBoxView;
import com.lorvoro.productview.ProductView2;

public class ProductView2Wrapper extends FrameLayout {
    private BoundingBoxView mBoundingBoxView;
    private TextView mLabel;

    private final static PurchaseDownloadInstallManager sPdiManager =
            PurchaseDownloadInstallManager.getInstance();

    // These values remembered during onMeasure
    // so that we don't have to keep recalculating
    private int mLabelAvailableWidth;
    private int mLabelLeft;



    @Override
    public void invalidate(){
    	super.invalidate();
    	// Invalidating the wrapper also makes the bounding box view redraw.
    	mBoundingBoxView.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mLabel.getVisibility() != GONE) {
            Rect coverBounds = mBoundingBoxView.getCoverImageBounds();
            mLabelAvailableWidth = coverBounds.width();
            // In SMALL cover mode the label starts at the frame's left edge instead of the cover's
            // left edge.
            if (mBoundingBoxView.getSizeInfo().size == ProductView2.CoverSizeMode.SMALL) {
                mLabelLeft = 0;
            } else {
                mLabelLeft = coverBounds.left;
            }

            int measuredWidth = View.MeasureSpec.makeMeasureSpec(mLabelAvailableWidth,
                    View.MeasureSpec.AT_MOST);
            int msHeight = getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT);

            // The AT_MOST width keeps the label no wider than the cover image.
            mLabel.measure(measuredWidth, msHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mLabel.getVisibility() != GONE) {
            Rect coverBounds = mBoundingBoxView.getCoverImageBounds();

            // try to place the label below the coverBounds. if that is not
            // possible (because there is not enough space), then place it
            // directly at the bottom.
            int possibleLabelLowest = getMeasuredHeight() - mLabel.getMeasuredHeight();
            // The label sits 5 pixels below the cover unless that would push it past the bottom.
            // Example: frame height 300 and label height 40 give a lowest top of 260. A cover
            // bottom of 200 gives a top of 205, while a cover bottom of 280 gives 285, clamped to
            // 260.
            int preferableLabelHighest = coverBounds.bottom + 5;
            int labelTop = Math.min(preferableLabelHighest, possibleLabelLowest);
            int labelLeft = mLabelLeft;
            // center the label
            if (mLabel.getMeasuredWidth() < mLabelAvailableWidth) {
                // Example: available width 120 and label width 80 shift the label right by 20.
                labelLeft += (mLabelAvailableWidth - mLabel.getMeasuredWidth()) / 2;
            }
            mLabel.layout(labelLeft, labelTop, labelLeft + mLabel.getMeasuredWidth(), labelTop
                    + mLabel.getMeasuredHeight());

        }
    }

    public BoundingBoxView getBoundingBoxView() {
        return mBoundingBoxView;
    }

    protected ProductView2Wrapper() {
        super(null);
    }
}
