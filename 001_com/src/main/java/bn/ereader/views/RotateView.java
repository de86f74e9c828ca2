/*
 * Frame layout that draws every child rotated about its own center, by an angle in degrees read
 * from its layout attributes.
 */
package bn.ereader.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lorvoro.app.lib.R;

public class RotateView extends FrameLayout
{
    private int rotation;

    public RotateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomControls);
        // The rotation is the integer at index 6 of the styleable, defaulting to 0.
        rotation = array.getInt(6, 0);
        array.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Rotate all children
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // Saving the matrix first and restoring it afterwards keeps the rotation confined to the
        // children's drawing.
        canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
