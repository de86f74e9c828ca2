/*
 * Draws badge overlays on a product cover. For borrowed or lent products it first draws a
 * translucent box with the remaining lend days. It then draws the tag's ribbon bitmap at the
 * top-right corner, with text over it for the silver ribbon. Both steps use the size stored by
 * onBoundsChange and draw nothing when either side is under 100 pixels. Bitmaps, paints and
 * padding come from the shared BadgeResources instance, which is fetched again each time a
 * drawable is built.
 */
package com.lorvoro.productview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bn.nook.model.product.Product;
import com.lorvoro.productview.BadgeInfo.Tag;

public final class BadgeDrawable extends Drawable {
    /**
     * This rect and paint are shared by every instance for the day-count box, so drawing allocates
     * no new objects.
     */
    private static final Rect sDaysRect = new Rect();
    private static final Paint sDaysPaint = new Paint();
    private static BadgeResources sBadgeRes;
    private boolean mIsGenericCover;
    private Context mContext;
    private int mWidth;
    private int mHeight;
    private BadgeInfo mBadgeInfo;
    private Product mProduct;

    static {
        sDaysPaint.setColor(0x70000000);
    }

    public BadgeDrawable(Context context, BadgeInfo badgeInfo) {
        this.mContext = context;
        sBadgeRes = BadgeResources.getInstance(context);
        mIsGenericCover = false;
        mBadgeInfo = badgeInfo;
        mProduct = badgeInfo.getProduct();
    }

    public BadgeDrawable setIsGenericCover(boolean isGeneric) {
        mIsGenericCover = isGeneric;
        return this;
    }

    public boolean isGenericCover() {
        return mIsGenericCover;
    }

    @Override
    public void draw(Canvas canvas) {
        // The day count is drawn first so the ribbon lands on top of it.
        Tag tagToShow = mBadgeInfo.getRibbonTagToShow();
        drawLendBorrowDayCount(canvas, tagToShow);
        drawRibbon(canvas, tagToShow);
    }

    private void drawRibbon(Canvas canvas, Tag tagToShow) {
        if ((tagToShow != Tag.NONE) && !isSmall()) {
            final int saveCount = canvas.save();
            Bitmap ribbon = tagToShow.getRibbon(sBadgeRes);

            // Only the silver ribbon gets tag text drawn over it; other ribbon bitmaps are drawn
            // as they are.
            boolean drawTagText = ribbon == sBadgeRes.mSilverBadge;

            float ribbonScale = getRibbonScaleFactor(ribbon);
            if (Math.abs(1f - ribbonScale) > 0.01f) {
                canvas.scale(ribbonScale, ribbonScale);
            }
            // Dividing by the scale turns the inset right edge into scaled-canvas coordinates, so
            // the ribbon still meets the cover's corner. Example: width 200, padding 10, scale 1
            // and a ribbon 100 wide give x = 190 + 8 - 100 = 98.
            int x = (int) ((mWidth - sBadgeRes.mThumbPadding) / ribbonScale);
            int y = (int) (sBadgeRes.mThumbPadding / ribbonScale);

            x += 8 - ribbon.getWidth();
            y -= 5;

            if (mIsGenericCover) {
                x -= (int) ((mWidth - sBadgeRes.mThumbPadding * 2) * 0.0f);
                y += (int) ((mHeight - sBadgeRes.mThumbPadding * 2) * 0.0f);
            }
            canvas.translate(x, y);

            canvas.drawBitmap(ribbon, 0, 0, sBadgeRes.mTagTextPaint);

            if (drawTagText) {
                String ribbonText = getRibbonText(tagToShow);
                // The text is placed in the ribbon's moved and rotated frame. The shared tag paint
                // is given the tag's color on every draw because all drawables reuse it.
                canvas.translate(60, 43);
                canvas.rotate(52);
                sBadgeRes.mTagTextPaint.setColor(tagToShow.getColor(mContext));
                canvas.drawText(ribbonText, 0, 0, sBadgeRes.mTagTextPaint);
            }
            // Restoring to the saved count undoes the scale, translate and rotate for later
            // drawing.
            canvas.restoreToCount(saveCount);
        }
    }

    private float getRibbonScaleFactor(Bitmap ribbon) {
        float ribbonScale;
        // Uses 0.7 when the ribbon, less 8 px of width or 5 px of height, overruns the cover less
        // three paddings across or two down; otherwise it uses 1. Example: width 150 and padding
        // 10 leave 120, and a 140 px ribbon gives 132, so 0.7.
        if (!((ribbon.getWidth() - 8) > (mWidth - sBadgeRes.mThumbPadding * 3) || (ribbon.getHeight() - 5) > (mHeight - sBadgeRes.mThumbPadding * 2))) {

            ribbonScale = 1;
        } else {
            ribbonScale = 0.7f;
        }
        return ribbonScale;
    }

    private String getRibbonText(Tag tagToShow) {
        String text;
        text = tagToShow.getText(mContext);
        return text;
    }

    private void drawLendBorrowDayCount(Canvas canvas, Tag tagToShow) {
        if (!(isSmall()) && ((tagToShow == Tag.BORROWED) || (tagToShow == Tag.LENT))) {

            int daysLeft = mProduct.getRemainingLendDays();
            // A negative day count draws nothing.
            if (daysLeft >= 0) {
                Bitmap ribbon = tagToShow.getRibbon(sBadgeRes);
                float ribbonScaleFactor = getRibbonScaleFactor(ribbon);
                // The box is the scaled ribbon size divided by 2.5, anchored at the padded
                // top-right corner.
                int height = (int) (ribbon.getHeight() * ribbonScaleFactor / 2.5f);
                int width = (int) (ribbon.getWidth() * ribbonScaleFactor / 2.5f);

                sDaysRect.top = sBadgeRes.mThumbPadding;
                sDaysRect.right = mWidth - sBadgeRes.mThumbPadding;
                sDaysRect.bottom = sDaysRect.top + height;
                sDaysRect.left = sDaysRect.right - width;

                int y = sDaysRect.top + (int) sBadgeRes.mDayCountPaint.getTextSize() + (ribbonScaleFactor > 0.9f ? 3 : -3);
                // The day-count paint is right-aligned, so x is the text's right edge; both
                // offsets depend on whether the ribbon was shrunk.
                int x = sDaysRect.right - (ribbonScaleFactor > 0.9f ? 5 : 2);

                canvas.drawRect(sDaysRect, sDaysPaint);

                canvas.drawText(String.valueOf(daysLeft), x, y, sBadgeRes.mDayCountPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Width and height are set only here; until bounds are given both are 0, so isSmall skips
        // all drawing.
        mWidth = bounds.right - bounds.left;
        mHeight = bounds.bottom - bounds.top;
    }

    @Override
    public int getIntrinsicWidth() {
        return 1;
    }

    @Override
    public int getIntrinsicHeight() {
        return 1;
    }

    private boolean isSmall() {
        return (mWidth < 100 || mHeight < 100);
    }
}
