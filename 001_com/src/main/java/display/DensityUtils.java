package display;

import android.content.Context;
import android.util.TypedValue;

/** Converts the sizes that the screens give in dp into pixels of this display. */
public final class DensityUtils {

    private DensityUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
