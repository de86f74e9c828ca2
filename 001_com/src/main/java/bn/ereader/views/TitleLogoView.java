/*
 * ImageView logo with click and long-click listeners attached at inflation; it reports its bottom
 * edge as its text baseline.
 */
package bn.ereader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TitleLogoView extends ImageView {
    public TitleLogoView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOnClickListener(new LogoClickListener(this, context));
        setOnLongClickListener(new LogoLongClickListener(this, context));
    }

    /**
     * Returning the full height aligns the image's bottom with neighbouring text baselines in
     * baseline-aligned layouts.
     */
    @Override
    public int getBaseline() {
        return getMeasuredHeight();
    }
}
