package gesture;

import android.content.Context;
import android.view.GestureDetector;

/**
 * The gesture detector that the shop's result screens share through their view model: touches
 * handed to onTouchEvent reach the listener.
 */
public class GestureDetectorWrapper extends GestureDetector {

    public GestureDetectorWrapper(Context context, OnGestureListener listener) {
        super(context, listener);
    }
}
