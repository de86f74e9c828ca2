package dropdown;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Sizes the library's filter and sort drop downs on e-paper, where the list is as wide as its
 * widest row.
 */
public final class DropDownUtils {

    private DropDownUtils() {
    }

    /**
     * The natural width of the widest row of the adapter, each row measured unconstrained in a
     * parent of this context; 0 for no adapter or no rows.
     */
    public static int computeWidth(Context context, ListAdapter adapter) {
        if (adapter == null) {
            return 0;
        }
        FrameLayout parent = new FrameLayout(context);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            row = adapter.getView(i, row, parent);
            row.measure(unspecified, unspecified);
            maxWidth = Math.max(maxWidth, row.getMeasuredWidth());
        }
        return maxWidth;
    }
}
