package n3;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

/**
 * The page-turn gestures of the fast page-turn feature: a swipe along the foot of the page (below
 * topBound) turns pages, and the helper says when the page view is first laid out.
 */
public class PageGestureHelper implements View.OnLayoutChangeListener {
    private final int width;
    private final int topBound;
    private Runnable onLayoutReady;
    private float downX = -1;

    public PageGestureHelper(Activity activity, View view, int width, int topBound, Runnable onLayoutReady) {
        this.width = width;
        this.topBound = topBound;
        this.onLayoutReady = onLayoutReady;
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                               int oldRight, int oldBottom) {
        v.removeOnLayoutChangeListener(this);
        Runnable ready = onLayoutReady;
        onLayoutReady = null;
        if (ready != null) {
            ready.run();
        }
    }

    /**
     * Follows a touch; gives 1 for a swipe to the next page, -1 for one to the previous page and 0
     * for anything else.
     */
    public int onTouch(MotionEvent event) {
        if (event.getY() < topBound) {
            return 0;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && downX >= 0) {
            float dx = event.getX() - downX;
            downX = -1;
            if (Math.abs(dx) > width / 8f) {
                return dx < 0 ? 1 : -1;
            }
        }
        return 0;
    }
}
