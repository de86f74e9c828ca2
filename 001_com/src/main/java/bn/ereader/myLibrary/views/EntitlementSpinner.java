package bn.ereader.myLibrary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that notifies its listener on every setSelection call, also when the
 * same item is selected again.
 */
public class EntitlementSpinner extends Spinner {
    /**
     * Kept here instead of being passed to Spinner, so the base class's own selection callback
     * never reaches this listener.
     */
    OnItemSelectedListener itemSelectedListener;

    public EntitlementSpinner(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    @Override
    public void setSelection(final int position) {
        // The listener fires even when position equals the current selection. Only
        // setSelection(int) notifies; the two-argument overload does not.
        super.setSelection(position);
        if (itemSelectedListener != null) {
            // Parent and view are passed as null and the id as -1, so listeners may rely only on
            // position.
            itemSelectedListener.onItemSelected(null, null, position, -1L);
        }
    }

}
