/*
 * Draws a book cover scaled to the view width minus the badge margin, with an optional corner
 * badge and an optional lending-days counter. onMeasure derives the view height from the cover's
 * aspect ratio, so setBitmap requests a new layout, while setBadge and setLendExpire only redraw.
 * Nothing is drawn until a cover is set, because onDraw does not call the ImageView drawing.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvoro.app.lib.R;

/**
 * Subclass of ImageView where our cover bitmap is fitted to the specified width while
 * maintaining the aspect ratio.
 */
public class DetailsCoverView extends ImageView {

    private Bitmap cover;
    private Bitmap badge;
    private int lendExpire = 0;
    /**
     * These field initializers run after the ImageView constructor, so getResources is available
     * here.
     */
    private int badgeMarginTop = getResources().getDimensionPixelSize(R.dimen.cover_badge_margin_top);
    private int badgeMarginRight = getResources().getDimensionPixelSize(R.dimen.cover_badge_margin_right);

    public DetailsCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    
    /**
     * The cover is scaled uniformly to width minus badgeMarginRight and centered, leaving half
     * that margin on each side, with badgeMarginTop above it so the badge can overhang the
     * top-right corner. Example: width 320, badgeMarginRight 20 and a cover 150 wide give scale
     * 2.0, scaledWidth 300 and a left offset of 10.
     */
    @Override
    public void onDraw(Canvas canvas) {

        if (cover != null) {
            
            int radius = getResources().getDimensionPixelSize(R.dimen.details_cover_expire_radius);
            int margin = getResources().getDimensionPixelSize(R.dimen.details_cover_expire_margin);

            int width = getWidth();

            float coverWidth = cover.getWidth();
            float coverHeight = cover.getHeight();

            float scale = (width - badgeMarginRight) / coverWidth;

            float scaledWidth = coverWidth * scale;
            float scaledHeight = coverHeight * scale;

            float difference = (width - scaledWidth) / 2.0f;

            float failoverToFillTop = badgeMarginTop;

            Paint paint = new Paint();
            paint.setFilterBitmap(true);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(difference, failoverToFillTop);

            canvas.drawBitmap(cover, matrix, paint);

            if (badge != null) {
                
                float badgeWidth = badge.getWidth();
                float badgeHeight = badge.getHeight();
                // The badge keeps its aspect ratio and is at most half the scaled cover width and
                // half its height.
                float ratio = Math.min((scaledWidth * 0.5f) / badgeWidth, (scaledHeight * 0.5f) / badgeHeight);

                Matrix mbadge = new Matrix();
                mbadge.postScale(ratio, ratio);
                // The badge's right edge is aligned with the cover's, then moved right and up by
                // the margins scaled by the same ratio so it overlaps the corner.
                mbadge.postTranslate(difference + scaledWidth - (badgeWidth * ratio) + (badgeMarginRight * ratio), failoverToFillTop - (ratio * badgeMarginTop));
                canvas.drawBitmap(badge, mbadge, paint);
            }
            
            if (lendExpire > 0) {
                
                Paint smallCirclePaint = new Paint();
                smallCirclePaint.setAntiAlias(true);
                
                // The counter circle sits inside the cover's bottom-right corner, inset by radius
                // plus margin on both axes.
                float smallCircleCenterX = difference + scaledWidth - radius - margin;
                float smallCircleCenterY = failoverToFillTop + scaledHeight - radius - margin;
                
                smallCirclePaint.setARGB(255, 5, 5, 5);
                canvas.drawCircle(smallCircleCenterX, smallCircleCenterY, radius, smallCirclePaint);

                smallCirclePaint.setARGB(255, 255, 255, 255);
                String text = Integer.toString(lendExpire);
                Rect r = new Rect();
                smallCirclePaint.setTextSize(radius);
                smallCirclePaint.getTextBounds(text, 0, text.length(), r);
                // The text size equals the radius, and the measured bounds center the number on
                // the circle.
                canvas.drawText(text, smallCircleCenterX - r.width()/2, smallCircleCenterY + r.height()/2, smallCirclePaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (cover != null) {

            float coverWidth = cover.getWidth();
            float coverHeight = cover.getHeight();

            int bottomMargin = getResources().getDimensionPixelSize(R.dimen.details_cover_bottom_margin);
            // Height is the scaled cover height plus the top badge margin and the bottom margin;
            // without a cover the spec sizes are used unchanged. Example: width 320,
            // badgeMarginRight 20 and a 150x225 cover give 2.0*225 = 450 plus both margins.
            height = (int) ( ((width - badgeMarginRight) / coverWidth) * coverHeight + badgeMarginTop + bottomMargin);
        }

        setMeasuredDimension(width, height);
    }
    
    public void setBadge(Bitmap badge) {
        
        this.badge = badge;
        invalidate();
    }


    public void setBitmap(Bitmap bm) {

        cover = bm;
        // The measured height depends on the cover, so a new layout is needed as well as a redraw.
        requestLayout();
        invalidate();
    }
    
    public void setLendExpire(int days) {
        
        lendExpire = days;
        invalidate();
    }
}
