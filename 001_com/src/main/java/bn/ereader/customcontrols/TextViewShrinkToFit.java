/*
 * A text view that, after each draw with a line limit set, shrinks its text by one pixel and
 * schedules another draw while the line count is over the limit; fitting can take several frames.
 */
package bn.ereader.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class TextViewShrinkToFit extends TextView {
    private int maxLines = 0;
    
    public TextViewShrinkToFit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMaxLines(int lines) {
        // The limit is only stored here, and 0 turns shrinking off; invalidate runs the check on
        // the next draw.
        maxLines = lines;
        invalidate();
    }
    
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(maxLines != 0) {
            if(getLineCount() > maxLines) {
                // Each step lowers the size by one pixel, then invalidate triggers the next check.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize()-1);
                invalidate();
            }
        }
    }
}
