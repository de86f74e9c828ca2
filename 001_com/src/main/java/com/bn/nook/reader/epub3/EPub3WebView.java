package com.bn.nook.reader.epub3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The web view that shows the EPUB3 reader's content documents. It remembers where it was last
 * touched and how long its last draw took, and tells a listener once a new document has rendered
 * (drawn with content) or the wait for it has timed out.
 */
public class EPub3WebView extends WebView {

    /** Told once the content that is being waited for has rendered. */
    public interface OnRenderCompleteListener {
        void onRenderComplete();
    }

    private final Point lastTouchPosition = new Point();
    private long lastTotalDrawTime;
    private OnRenderCompleteListener renderCompleteListener;
    private final Runnable renderTimeout = this::notifyRenderComplete;

    public EPub3WebView(Context context) {
        super(context);
    }

    public EPub3WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderCompleteListener(OnRenderCompleteListener listener) {
        removeCallbacks(renderTimeout);
        renderCompleteListener = listener;
    }

    /**
     * Waits for the next draw with content, at most maxWaitMs, then tells the listener.
     */
    public void startWaitingRender(OnRenderCompleteListener listener, int maxWaitMs) {
        setRenderCompleteListener(listener);
        postDelayed(renderTimeout, maxWaitMs);
        invalidate();
    }

    private void notifyRenderComplete() {
        OnRenderCompleteListener listener = renderCompleteListener;
        setRenderCompleteListener(null);
        if (listener != null) {
            listener.onRenderComplete();
        }
    }

    /** How long, in milliseconds, the last draw of this view took. */
    public long getLastTotalDrawTime() {
        return lastTotalDrawTime;
    }

    /** Where the view was last touched, in its own coordinates. */
    public Point getLastTouchPosition() {
        return new Point(lastTouchPosition);
    }

    /** Recorded where the event first reaches this view, before a touch listener can consume it. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_UP) {
            lastTouchPosition.set((int) event.getX(), (int) event.getY());
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long start = SystemClock.uptimeMillis();
        super.onDraw(canvas);
        lastTotalDrawTime = SystemClock.uptimeMillis() - start;
        if (renderCompleteListener != null && getContentHeight() > 0) {
            notifyRenderComplete();
        }
    }
}
