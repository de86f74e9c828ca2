package com.bn.nook.reader.acc;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Finds the gestures of two or more fingers (the accessibility mode's sentence and word moves) in
 * the reader's touches, as GestureDetector does for one finger. It takes an event only while more
 * than one finger is down; the fling of several fingers is reported when the first of them lifts,
 * with the pointer count of that event and the farthest distance the fingers moved.
 */
public class MultiTouchGestureDetector {

    public interface MultiTouchOnGestureListener {
        boolean multiTouchOnDown(MotionEvent e);

        void multiTouchOnShowPress(MotionEvent e);

        boolean multiTouchOnSingleTapUp(MotionEvent e);

        boolean multiTouchOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void multiTouchOnLongPress(MotionEvent e);

        boolean multiTouchOnFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int maxDistance);
    }

    public interface MultiTouchOnDoubleTapListener {
        boolean multiTouchOnSingleTapConfirmed(MotionEvent e);

        boolean multiTouchOnDoubleTap(MotionEvent e, int multiTouchId);

        boolean multiTouchOnDoubleTapEvent(MotionEvent e);
    }

    private final MultiTouchOnGestureListener mListener;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private MotionEvent mDownEvent;
    private MotionEvent mLastEvent;
    private boolean mMultiTouch;
    private boolean mFlung;
    private float mMaxDistance;

    public MultiTouchGestureDetector(Context context, MultiTouchOnGestureListener listener, Handler handler) {
        mListener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /** Gives true when the event belongs to a gesture of several fingers. */
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                mDownEvent = MotionEvent.obtain(ev);
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mDownEvent == null) {
                    return false;
                }
                if (!mMultiTouch) {
                    mMultiTouch = true;
                    mListener.multiTouchOnDown(ev);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mMultiTouch) {
                    return false;
                }
                mMaxDistance = Math.max(mMaxDistance, Math.max(Math.abs(ev.getX() - mDownEvent.getX()),
                        Math.abs(ev.getY() - mDownEvent.getY())));
                float distanceX = (mLastEvent != null ? mLastEvent.getX() : mDownEvent.getX()) - ev.getX();
                float distanceY = (mLastEvent != null ? mLastEvent.getY() : mDownEvent.getY()) - ev.getY();
                if (mLastEvent != null) {
                    mLastEvent.recycle();
                }
                mLastEvent = MotionEvent.obtain(ev);
                mListener.multiTouchOnScroll(mDownEvent, ev, distanceX, distanceY);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (!mMultiTouch) {
                    return false;
                }
                if (!mFlung) {
                    mFlung = true;
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float velocityY = mVelocityTracker.getYVelocity();
                    if (Math.abs(velocityX) > mMinFlingVelocity || Math.abs(velocityY) > mMinFlingVelocity) {
                        mListener.multiTouchOnFling(mDownEvent, ev, velocityX, velocityY, (int) mMaxDistance);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = mMultiTouch;
                reset();
                return handled;
            default:
                return mMultiTouch;
        }
    }

    private void reset() {
        if (mDownEvent != null) {
            mDownEvent.recycle();
            mDownEvent = null;
        }
        if (mLastEvent != null) {
            mLastEvent.recycle();
            mLastEvent = null;
        }
        if (mVelocityTracker != null) {
            mVelocityTracker.clear();
        }
        mMultiTouch = false;
        mFlung = false;
        mMaxDistance = 0;
    }
}
