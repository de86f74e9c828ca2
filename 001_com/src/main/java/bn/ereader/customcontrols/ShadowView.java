/*
 * Draws a shadow drawable sized to some content plus the shadow radius on every side, shifted by
 * dx and dy. setShadowSize must be called before anything useful shows, because onMeasure skips
 * setting the alpha and bounds while the shadow size is zero. onDraw then rotates the canvas about
 * the view's centre, translates to the shadow's top-left corner and draws the drawable there.
 */
package bn.ereader.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lorvoro.app.lib.R;

public class ShadowView extends View {
    private ShadowAlignment alignment = ShadowAlignment.BOTTOM;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Drawable shadowDrawable;
    private int shadowWidth;
    private int shadowHeight;
    private float shadowRadius;
    private float shadowDx;
    private float shadowDy;
    private int alpha;
    private int rotation;
    
    private int marginLeft = 0;
    private int marginTop = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;
    
    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.customView);
        
        shadowDrawable = attributes.getDrawable(7);
        // Radius in pixels; setShadowSize adds it on both sides of the content.
        shadowRadius = attributes.getDimensionPixelSize(2,0);
        
        shadowDx = attributes.getDimensionPixelSize(0, 0);
        shadowDy = attributes.getDimensionPixelSize(1,0);
        // Default 255 is fully opaque; onMeasure applies it to the drawable.
        alpha = attributes.getInt(3,255);
        rotation = attributes.getInt(6,0);
        attributes.recycle();
    }

    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // With no size yet, the view size and the drawable bounds keep their earlier values.
        if(shadowDrawable == null || shadowWidth == 0 || shadowHeight == 0) {
            return;
        }
        
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        shadowDrawable.setAlpha(alpha);
        
        // Bounds start at the origin; onDraw positions the shadow by translating the canvas
        // instead.
        shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);
         
    }

    @Override public void onDraw(Canvas canvas) {
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        
        canvas.rotate(rotation, viewWidth / 2, viewHeight / 2);

        if(alignment == ShadowAlignment.BOTTOM) {
            // Integer halves plus float offsets. Example: viewWidth 150 and shadowWidth 120 give x
            // = 15 + dx. viewHeight 200, shadowHeight 120, marginTop 10 and contentHeight 100 give
            // y = -5 + dy.
            canvas.translate(((viewWidth - shadowWidth)/2) + shadowDx, (viewHeight - shadowHeight + marginTop - contentHeight) / 2 + shadowDy);
        } else {
            canvas.translate(((viewWidth - shadowWidth)/2) + shadowDx, (viewHeight - shadowHeight)/2 + shadowDy);
        }
        
        if(shadowDrawable != null) {
            shadowDrawable.draw(canvas);
        }
        canvas.restore();
    }

    /*
     * Call this to set the size property of the shadow view
     */
    public final void setShadowSize(int contentWidth, int contentHeight, int marginLeft, int marginTop) {
        // The cast binds to shadowRadius before doubling: content 100 with radius 10.7 gives 100 +
        // 10*2 = 120.
        shadowWidth = contentWidth + (int)shadowRadius*2;
        shadowHeight = contentHeight + (int)shadowRadius*2;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        
        // forceLayout only marks the view, so the new bounds take effect on the next measure pass.
        forceLayout();
    }
}
