/*
 * A radio button that hides the standard button graphic and instead draws its own drawable,
 * centred horizontally over the view. The drawable is sized to the view minus the insets, but
 * never larger than its intrinsic size. The constructor reads the drawable and the inset values
 * from two attribute sets. onDraw lets the button draw its text first, then draws the drawable in
 * the current state.
 */
package bn.ereader.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.lorvoro.app.lib.R;

public class RadioButtonCentered extends RadioButton {
    Drawable drawable;
    int insetX;
    int insetY;
    
    public RadioButtonCentered(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs ,R.styleable.centeredButton, 0, 0);
        drawable = attributes.getDrawable(1);
        // Swapping in a transparent button drawable leaves only the custom drawable visible.
        setButtonDrawable(R.drawable.transparent_bg);
        attributes.recycle();
        
        // Get inset properties
        attributes = context.obtainStyledAttributes(attrs, R.styleable.insets);
        // The integer attribute is scaled by display density and truncated: 4 at density 1.5 gives
        // 6 pixels.
        insetX = (int) (attributes.getInt(0, 0) * context.getResources().getDisplayMetrics().density);
        insetY = (int) (attributes.getInt(1, 0) * context.getResources().getDisplayMetrics().density);
        attributes.recycle();
    }
    
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(drawable == null) {
            return;
        }
        
        // Copy the view's pressed and checked state so a state-list drawable shows the matching
        // variant.
        drawable.setState(getDrawableState());
        
        //
        // The size of the drawn object depends on the size of the View
        //
        int w = Math.max(1, getWidth() - insetX*2);
        int h = Math.max(1, getHeight() - insetY*2);
        w = w >= drawable.getIntrinsicWidth() ? drawable.getIntrinsicWidth() : w;
        h = h >= drawable.getIntrinsicHeight() ? drawable.getIntrinsicHeight() : h;

        int vGravity = (getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        int gravityY = 0;
        // Any other vertical gravity, such as TOP, leaves the drawable at y = 0.
        switch(vGravity) {
        case Gravity.BOTTOM:
            gravityY = getHeight() - h;
            break;
        case Gravity.CENTER_VERTICAL:
            gravityY = (getHeight() - h)/2;
            break;
        }
        
        int y = gravityY;
        int x = (getWidth() - w)/2;
        drawable.setBounds(x, y, x+w, y+h);
        drawable.draw(canvas);
    }

}
