/*
 * A frame layout that draws all its children rotated by a fixed number of degrees, read from an
 * integer attribute, around the view's centre. Only drawing is rotated; measuring and layout are
 * FrameLayout's own.
 */
package bn.ereader.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lorvoro.app.lib.R;

public class RotateView extends FrameLayout {
    private int rotation;

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.customView);
        rotation = attributes.getInt(6, 0);
        attributes.recycle();
    }
    
    /*
     * Rotate Canvas before calling the default dispatchDraw from FrameLayout
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        // Saving before the rotation and restoring after keeps it from affecting anything drawn
        // after this view.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

}
