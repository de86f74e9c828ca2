package graphics;

import android.content.Context;

/**
 * Sizes of the bitmaps that the screens make.
 */
public final class BitmapSizes {

    private BitmapSizes() {
    }

    /** The side of a square icon: 48 density-independent pixels. */
    public static int getIconSize(Context context) {
        return Math.round(48 * context.getResources().getDisplayMetrics().density);
    }
}
