/*
 * Draws a book thumbnail bitmap at its own size. It is centred horizontally and either centred
 * vertically or bottom-aligned against a band of minHeight. onMeasure recomputes the translation
 * matrix and two paints on each pass. onDraw picks the filtered or the plain paint from a static
 * flag shared by every instance, so setFilterEnabled affects all thumbnails the next time each one
 * draws.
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

import bn.ereader.views.ThumbAlignment;
import com.lorvoro.app.lib.R;

public class BookThumbView extends View {
    private ThumbAlignment alignment = ThumbAlignment.BOTTOM;
    private int viewWidth = 0;
    private int viewHeight = 0;
    Matrix matrix;
    private int minWidth;
    private int minHeight;
    private Bitmap bitmap = null;
    Paint plainPaint;
    Paint filteredPaint;
    
    /**
     * Static, so one switch controls filtering for every BookThumbView.
     */
    private static boolean filterEnabled = true;

    public BookThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.customView);
        // A non-null drawable here must be a BitmapDrawable, or the cast throws
        // ClassCastException.
        Drawable src = attributes.getDrawable(7);
        if(src != null) {
            bitmap = ((BitmapDrawable)src).getBitmap();
        }
        // Both default to -1 when the attribute is absent; minHeight feeds the bottom alignment
        // below.
        minWidth = attributes.getDimensionPixelSize(4, -1);
        minHeight = attributes.getDimensionPixelSize(5, -1);
        attributes.recycle();
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A fresh identity matrix each pass keeps translations from piling up across measures.
        matrix = new Matrix();
        if(bitmap != null) {
            if(alignment == ThumbAlignment.BOTTOM) {
                // The bitmap's bottom edge sits at the bottom of a minHeight-tall band centred in
                // the view. Example: viewHeight 200, minHeight 160 and bitmap height 150 give 200
                // - 20 - 150 = 30.
                matrix.postTranslate((viewWidth - bitmap.getWidth())/2, viewHeight - ((viewHeight - minHeight) / 2) - bitmap.getHeight());
            } else {
                // Centred with integer halves: a view 120 wide and a bitmap 100 wide give x = 10.
                matrix.postTranslate((viewWidth - bitmap.getWidth())/2, (viewHeight - bitmap.getHeight())/2);
            }
            
            plainPaint = new Paint();
            plainPaint.setFilterBitmap(false);
            plainPaint.setAntiAlias(false);
            plainPaint.setDither(false);
            
            filteredPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            filteredPaint.setFilterBitmap(true);
            filteredPaint.setAntiAlias(true);
        }
    }

    @Override public void onDraw(Canvas canvas) {
        if(bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, filterEnabled ? filteredPaint : plainPaint);
        
    }
    
    /**
     * @return the minWidth
     */
    public final int getMinWidth() {
        return minWidth;
    }

    /**
     * @return the minHeight
     */
    public final int getMinHeight() {
        return minHeight;
    }

    /**
     * @return the viewWidth
     */
    public final int getViewWidth() {
        return viewWidth;
    }

    /**
     * @return the viewHeight
     */
    public final int getViewHeight() {
        return viewHeight;
    }



    /*
     * Set new book thumbnail and redraw view
     */
    public final void setBitmap(Bitmap b) {
        bitmap = b;
        // requestLayout recomputes the offsets for the new bitmap's size before the redraw.
        requestLayout();
        invalidate();
    }
    
    /**
     * @param filterEnabled the filterEnabled to set
     */
    public static void setFilterEnabled(boolean filterEnabled) {
        // Nothing is invalidated here; existing views pick up the change on their next draw.
        BookThumbView.filterEnabled = filterEnabled;
    }
}
