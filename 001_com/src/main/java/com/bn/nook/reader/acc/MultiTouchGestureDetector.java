/*
 * Tracks one multi-finger gesture at a time in fields shared by onTouchEvent, judge and three
 * timed runnables. The second finger going down starts the gesture: it copies that event, posts
 * the show-press and long-press timers and may begin a double tap. Moves of the fingers' mean
 * position past the touch slop cancel those timers and report scrolls. The first finger to lift
 * calls judge, which reports a fling, tap or double-tap end and may post a single-tap
 * confirmation. The last finger's lift or a cancel stops the timers and frees the velocity
 * tracker.
 */
package com.bn.nook.reader.acc;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Detects gestures made with two or more fingers (taps, double taps, long presses, scrolls and
 * flings) and reports them to its listeners. A gesture is judged when its first finger lifts, so
 * the reported event still counts all of the gesture's fingers; single-finger touches are left to
 * the caller's own detector.
 */
public class MultiTouchGestureDetector {

    public interface MultiTouchOnGestureListener {
        boolean multiTouchOnDown(MotionEvent e);

        void multiTouchOnShowPress(MotionEvent e);

        boolean multiTouchOnSingleTapUp(MotionEvent e);

        boolean multiTouchOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void multiTouchOnLongPress(MotionEvent e);

        /**
         * maxDistance is the farthest, in whole pixels, that the fingers' mean position moved from
         * where it stood when the second finger went down.
         */
        boolean multiTouchOnFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, int maxDistance);
    }

    /**
     * Used only when the gesture listener also implements this interface.
     */
    public interface MultiTouchOnDoubleTapListener {
        boolean multiTouchOnSingleTapConfirmed(MotionEvent e);

        /** @param pointerCount the number of fingers of the second tap */
        boolean multiTouchOnDoubleTap(MotionEvent e, int pointerCount);

        boolean multiTouchOnDoubleTapEvent(MotionEvent e);
    }

    private final MultiTouchOnGestureListener mListener;
    private final MultiTouchOnDoubleTapListener mDoubleTapListener;
    private final Handler mHandler;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;

    /**
     * Obtained on the first event after each gesture ends, fed every event, and recycled on
     * ACTION_UP or ACTION_CANCEL.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * A copy of the event when the second finger went down; the previous copy is recycled before
     * it is replaced.
     */
    private MotionEvent mDown;
    /**
     * A copy of the lift that ended the last plain tap, used to time a double tap and passed to
     * the tap confirmation; null after any other gesture.
     */
    private MotionEvent mPreviousUp;
    private boolean mMulti;
    /**
     * Set once judge has run, so later finger lifts and moves of the same gesture are ignored
     * until the next ACTION_DOWN.
     */
    private boolean mJudged;
    private boolean mMoved;
    private boolean mLongPressed;
    private boolean mDoubleTapping;
    private float mLastX;
    private float mLastY;
    private int mMaxDistance;

    private final Runnable mShowPress = new Runnable() {
        @Override
        public void run() {
            mListener.multiTouchOnShowPress(mDown);
        }
    };

    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            mLongPressed = true;
            mListener.multiTouchOnLongPress(mDown);
        }
    };

    /**
     * Fires after the double-tap timeout unless the next gesture's second finger goes down first
     * and removes it.
     */
    private final Runnable mTapConfirmed = new Runnable() {
        @Override
        public void run() {
            mDoubleTapListener.multiTouchOnSingleTapConfirmed(mPreviousUp);
        }
    };

    public MultiTouchGestureDetector(Context context, MultiTouchOnGestureListener listener, Handler handler) {
        mListener = listener;
        mDoubleTapListener = listener instanceof MultiTouchOnDoubleTapListener
                ? (MultiTouchOnDoubleTapListener) listener : null;
        // With no handler given, new Handler() binds to the calling thread's looper, so the timers
        // run there.
        mHandler = handler != null ? new Handler(handler.getLooper()) : new Handler();
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * The mean of all pointers' positions; fingers at x 100 and 300 give 200.
     */
    private static float focusX(MotionEvent ev) {
        float sum = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            sum += ev.getX(i);
        }
        return sum / ev.getPointerCount();
    }

    private static float focusY(MotionEvent ev) {
        float sum = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            sum += ev.getY(i);
        }
        return sum / ev.getPointerCount();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        boolean handled = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMulti = false;
                mJudged = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third or later finger joins the running gesture instead of restarting it.
                if (mMulti) {
                    break;
                }
                mMulti = true;
                mMoved = false;
                mLongPressed = false;
                mMaxDistance = 0;
                if (mDown != null) {
                    mDown.recycle();
                }
                mDown = MotionEvent.obtain(ev);
                mLastX = focusX(ev);
                mLastY = focusY(ev);
                mHandler.removeCallbacks(mTapConfirmed);
                // Example: a previous tap lifted at 1000 ms and a 300 ms timeout make a second
                // finger down at 1250 ms a double tap, and one at 1400 ms not.
                mDoubleTapping = mDoubleTapListener != null && mPreviousUp != null
                        && ev.getEventTime() - mPreviousUp.getEventTime() <= ViewConfiguration.getDoubleTapTimeout();
                if (mDoubleTapping) {
                    handled = mDoubleTapListener.multiTouchOnDoubleTap(ev, ev.getPointerCount());
                    handled |= mDoubleTapListener.multiTouchOnDoubleTapEvent(ev);
                }
                mHandler.postDelayed(mShowPress, ViewConfiguration.getTapTimeout());
                // The long press fires tap timeout plus long-press timeout after the down, with no
                // move past the slop.
                mHandler.postDelayed(mLongPress, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout());
                handled |= mListener.multiTouchOnDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mMulti || mJudged) {
                    break;
                }
                float x = focusX(ev);
                float y = focusY(ev);
                // Measured from the starting position, not the last one, so slow drift still
                // counts against the slop.
                int distance = (int) Math.hypot(x - focusX(mDown), y - focusY(mDown));
                mMaxDistance = Math.max(mMaxDistance, distance);
                if (mDoubleTapping) {
                    handled = mDoubleTapListener.multiTouchOnDoubleTapEvent(ev);
                }
                if (!mMoved && distance > mTouchSlop) {
                    mMoved = true;
                    mHandler.removeCallbacks(mShowPress);
                    mHandler.removeCallbacks(mLongPress);
                }
                // Distances are previous minus current position, so moving right by 10 pixels
                // gives distanceX -10; no scroll is reported after a long press.
                if (mMoved && !mLongPressed) {
                    handled |= mListener.multiTouchOnScroll(mDown, ev, mLastX - x, mLastY - y);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mMulti && !mJudged) {
                    mJudged = true;
                    handled = judge(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mShowPress);
                mHandler.removeCallbacks(mLongPress);
                // Nulling the tracker makes the next event obtain a fresh one.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mMulti = false;
                break;
            default:
                break;
        }
        return handled;
    }

    /** Judges the gesture when its first finger lifts: a fling, a tap, or the end of a double tap. */
    private boolean judge(MotionEvent ev) {
        mHandler.removeCallbacks(mShowPress);
        mHandler.removeCallbacks(mLongPress);
        boolean handled = false;
        if (mDoubleTapping) {
            handled = mDoubleTapListener.multiTouchOnDoubleTapEvent(ev);
        } else if (mMoved) {
            // Units of 1000 give pixels per second, capped at the device's maximum fling velocity.
            mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
            // The velocity is that of the finger now lifting.
            int id = ev.getPointerId(ev.getActionIndex());
            float vx = mVelocityTracker.getXVelocity(id);
            float vy = mVelocityTracker.getYVelocity(id);
            // A moved gesture slower than the minimum fling velocity on both axes reports nothing.
            if (Math.abs(vx) > mMinFlingVelocity || Math.abs(vy) > mMinFlingVelocity) {
                handled = mListener.multiTouchOnFling(mDown, ev, vx, vy, mMaxDistance);
            }
        } else if (!mLongPressed) {
            handled = mListener.multiTouchOnSingleTapUp(ev);
        }
        if (mPreviousUp != null) {
            mPreviousUp.recycle();
        }
        // Only a plain tap is kept as the first of a double tap, so a double tap's second tap
        // cannot start another one.
        mPreviousUp = null;
        if (!mMoved && !mLongPressed && !mDoubleTapping) {
            mPreviousUp = MotionEvent.obtain(ev);
            if (mDoubleTapListener != null) {
                mHandler.postDelayed(mTapConfirmed, ViewConfiguration.getDoubleTapTimeout());
            }
        }
        return handled;
    }
}
