/*
 * Draws one bitmap scaled to fit a box inside the view, keeping its aspect ratio, and places it
 * using the view's measured size, the insets and the offsets. The constructor reads the bitmap,
 * offsets and box size from styled attributes. onMeasure builds the scale-and-translate matrix and
 * the paint, and onDraw only draws with them, so nothing appears until a measure pass has run with
 * a bitmap set. setBitmap and setInsets change these inputs and mark the view for layout, so the
 * matrix is rebuilt on the next measure.
 */
package bn.ereader.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lorvoro.app.lib.R;

public class BadgeView extends View {
    private BadgeAlignment alignment = BadgeAlignment.BOTTOM;
    private Bitmap bitmap;
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    private int insetLeft = 0;
    private int insetBottom = 0;
    private float offsetX;
    private float offsetY;
    /**
     * Size of the box the badge is fitted into, in pixels; -1 means use the full measured width or
     * height.
     */
    private float badgeWidth;
    private float badgeHeight;
    private int insetRight = 0;
    private int insetTop = 0;
    private Matrix matrix = null;
    private Paint paint = null;
    
    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.customView);
        // A non-null drawable here must be a BitmapDrawable, or the cast throws
        // ClassCastException.
        Drawable src = attributes.getDrawable(8);
        if(src != null) {
            bitmap = ((BitmapDrawable)src).getBitmap();
        }
        offsetX = attributes.getDimensionPixelSize(9, 0);
        offsetY = attributes.getDimensionPixelSize(10, 0);
        // The -1 default is the sentinel that onMeasure replaces with the measured size.
        badgeWidth = attributes.getDimensionPixelSize(4, -1);
        badgeHeight = attributes.getDimensionPixelSize(5, -1);
        attributes.recycle();
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //
        // Fit the badge into the size of the parent container
        //
        if(bitmap != null) {
            measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            
            // The clamped sizes are kept in locals, so each measure pass starts from the set sizes.
            float badgeWidth = (this.badgeWidth == -1) ? measuredWidth : this.badgeWidth;
            float badgeHeight = (this.badgeHeight == -1) ? measuredHeight : this.badgeHeight;
            // Clamp the box to the view. Example: measured 100x80 with badgeWidth -1 and
            // badgeHeight 120 gives a box of 100x80.
            badgeWidth = (measuredWidth < badgeWidth) ? measuredWidth : badgeWidth;
            badgeHeight = (measuredHeight < badgeHeight) ? measuredHeight : badgeHeight;
            
            // Returning here keeps the matrix and paint from any earlier pass; on the first pass
            // they stay null and onDraw draws nothing.
            if(badgeWidth <=0 || badgeHeight <= 0) return;
            if(bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return;
            
            float xScale = 1, yScale = 1;
            // Compare height/width ratios to pick the limiting side. Box 100x80 (0.8) and bitmap
            // 200x100 (0.5) fit to width, scale 0.5, giving 100x50. A bitmap of 50x100 (2.0) fits
            // to height, scale 0.8, giving 40x80.
            float percentageSpaceAvailable = badgeHeight / badgeWidth;
            float percentageBitmapSize = (float)bitmap.getHeight() / (float)bitmap.getWidth();
            if(percentageBitmapSize < percentageSpaceAvailable) { // Fit to width
                xScale = yScale = badgeWidth / bitmap.getWidth();
            } else {
                xScale = yScale = badgeHeight / bitmap.getHeight();
            }

            matrix = new Matrix();
            matrix.setScale(xScale, yScale);
            
            // Integer midpoint of the space right of insetLeft: width 100 and insetLeft 20 give 40
            // + 20 = 60.
            float x = ((measuredWidth - insetLeft) / 2) + insetLeft;
            float y = 0;
            if(alignment == BadgeAlignment.BOTTOM) {
                // Example: height 80, insetTop 10 and insetBottom 5 give 80 - 35 - 5 = 40.
                y = measuredHeight - ((measuredHeight - insetTop) / 2) - insetBottom;
            } else {
                y = (measuredHeight - insetBottom) / 2;
            }
            
            // Subtracting the scaled width puts the badge's right edge at x; with x 60 and a
            // scaled width of 40, the left edge is 20.
            x = x - (xScale * bitmap.getWidth()) + offsetX;
            y = y + offsetY;
            
            // postTranslate applies after the scale, so x and y are in view pixels and are not
            // scaled.
            matrix.postTranslate(x, y);
            
            paint = new Paint();
            paint.setFilterBitmap(true);
            
            // Anti-aliasing for Rotations and Skews
            if(matrix.rectStaysRect() == false) {
                paint.setAntiAlias(true);
            }
        }
    }

    @Override public void onDraw(Canvas canvas) {
        if(bitmap == null || matrix == null) return;
        canvas.drawBitmap(bitmap, matrix, paint);
    }
    
    public final void setBitmap(Bitmap b) {
        bitmap = b;
        // requestLayout reruns onMeasure so the scale fits the new bitmap's size, and invalidate
        // redraws it.
        requestLayout();
        invalidate();
    }
    
    public final void setInsets(int left, int bottom, int right, int top) {
        insetLeft = left;
        insetBottom = bottom;
        insetTop = top;
        insetRight = right;
        
        forceLayout();
    }
}
