/*
 * Turns raw touch events into gallery gestures and reports them to an IGalleryActions
 * implementation. onTouchEvent feeds each event to a platform ScaleGestureDetector and a platform
 * GestureDetector, and, once two pointers are seen, to a TwoFingerScrollDetector. Their listeners
 * send results through mHandler. Its dispatchMessage is called directly, so callbacks run
 * synchronously on the touch thread and are dropped while detection is disabled. Shared flags for
 * drag, horizontal scroll, scaling and multi-touch let the detectors suppress one another, and
 * ACTION_UP or ACTION_CANCEL clears them.
 */
package com.bn.nook.drpcommon.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

/**
 * Detects taps, long press, single finger drag and fling, scale and two-finger scroll
 * and forwards them to an IGalleryActions implementation.
 */
public class GalleryGestureDetector {

    /**
     * Set once a horizontal scroll has started a drag. Cleared by a fling, a second finger or the
     * end of the gesture. Taps are not reported while it is set.
     */
    private boolean mIsDragMode;
    private TwoFingerScrollDetector mTwoFingerScrollDetector;
    private boolean mIsTwoFingerScrollMode;
    private boolean mIsScalingMode;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private boolean mIsMultiTouch;
    private IGalleryActions mGalleryActions;
    private boolean mIsStartScale;
    private boolean mIsXScrollMode;

    /**
     * Static, so each new detector overwrites the value for every instance. 12 applies only until
     * the first constructor runs.
     */
    private static int sTouchSlop = 12;

    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            // Messages arrive here directly, not through the queue, and are discarded while
            // detection is disabled. The gesture flags keep changing regardless.
            if (!mIsEnabled)
                return;

            switch (msg.what) {
                case DOUBLE_TAP:
                    mGalleryActions.doubleTapAction(msg.arg1, msg.arg2);
                    break;
                case SINGLE_TAP:
                    mGalleryActions.singleTapAction(msg.arg1, msg.arg2);
                    break;
                case START_DRAG:
                    int[] startPoint = (int[]) msg.obj;
                    // The third element is 1 for a horizontal scroll and 0 otherwise.
                    mGalleryActions.startDrag(startPoint[0], startPoint[1], startPoint[2] == 1);
                    break;
                case DRAG_TO:
                    float[] motionArgs = (float[]) msg.obj;
                    mGalleryActions.dragTo(motionArgs[0], motionArgs[1], motionArgs[2], motionArgs[3]);
                    break;
                case FLING_TO:
                    motionArgs = (float[]) msg.obj;
                    mGalleryActions.flingTo(motionArgs[0], motionArgs[1], motionArgs[2], motionArgs[3]);
                    break;
                case END_DRAG:
                    mGalleryActions.endDrag(msg.arg1, msg.arg2);
                    break;
                case ON_SCALE:
                    float[] scaleArgs = (float[]) msg.obj;
                    mGalleryActions.onScale(scaleArgs[0], scaleArgs[1], scaleArgs[2]);
                    break;
                case LONG_PRESS:
                    mGalleryActions.longPressAction(msg.arg1, msg.arg2);
                    break;
                case START_SCALE:
                    float scale = (Float) msg.obj;
                    mGalleryActions.startScale(scale);
                    break;
                case TWO_FINGER_SCROLL:
                    mGalleryActions.twoFingerScrollAction();
                    break;
                case CANCEL_DRAG:
                    mGalleryActions.cancelDrag();
                    break;
                default:
                    break;
            }
        };
    };

    private static final int DOUBLE_TAP = 1;
    private static final int SINGLE_TAP = 2;
    private static final int START_DRAG = 3;
    private static final int DRAG_TO = 4;
    private static final int FLING_TO = 5;
    private static final int END_DRAG = 6;
    private static final int ON_SCALE = 7;
    private static final int LONG_PRESS = 8;
    private static final int START_SCALE = 9;
    private static final int TWO_FINGER_SCROLL = 10;
    private static final int CANCEL_DRAG = 11;
    private boolean mIsEnabled = true;

    public GalleryGestureDetector(Context context) {
        sTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                // No long press during a drag, a scale or any multi-touch gesture.
                if (mIsDragMode || mIsScalingMode || mIsMultiTouch)
                    return;
                mHandler.dispatchMessage(mHandler.obtainMessage(LONG_PRESS, (int) e.getX(), (int) e.getY()));
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mIsMultiTouch)
                    return true;

                // A downward swipe always flings, even outside horizontal scroll mode.
                if (ReaderCommonUIUtils.isDownwardSwipe(e1, e2, velocityX, velocityY)) {
                    float[] flingTo = { e2.getX(), e2.getY(), velocityX, velocityY };
                    mHandler.dispatchMessage(mHandler.obtainMessage(FLING_TO, flingTo));
                    mIsDragMode = false;
                    return true;
                } else {
                    // A fling that is not downward and never became a horizontal scroll cancels
                    // the drag instead of ending it.
                    if (!mIsXScrollMode) {
                        mIsDragMode = false;
                        mHandler.dispatchMessage(mHandler.obtainMessage(CANCEL_DRAG));
                        return true;
                    }
                    // Horizontal velocity above the touch slop counts as a fling. With a slop of
                    // 16, a velocityX of -800 flings, while 10 ends the drag at the lift point.
                    if (Math.abs(velocityX) > sTouchSlop) {
                        float[] flingTo = { e2.getX(), e2.getY(), velocityX, velocityY };
                        mHandler.dispatchMessage(mHandler.obtainMessage(FLING_TO, flingTo));
                    } else {
                        mHandler.dispatchMessage(mHandler.obtainMessage(END_DRAG, (int) e2.getX(),
                                (int) e2.getY()));
                    }
                }
                // Clearing the drag flag here keeps onTouchEvent from sending a second END_DRAG
                // for the same ACTION_UP.
                mIsDragMode = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float shiftX = Math.abs(e1.getX() - e2.getX());
                float shiftY = Math.abs(e1.getY() - e2.getY());
                if (mIsMultiTouch) {
                    return true;
                }

                if (!mIsXScrollMode) {
                    // Needs a horizontal shift beyond the slop and a horizontal-to-vertical ratio
                    // above 0.3. shiftX 30 with shiftY 60 gives 0.5 and qualifies, but shiftY 120
                    // gives 0.25 and does not. With shiftY 0 the float division gives infinity,
                    // which passes.
                    if (shiftX > sTouchSlop && shiftX / shiftY > 0.3) {
                        mIsXScrollMode = true;
                    }
                }

                // Until a horizontal scroll is recognized the drag flag stays false, so every
                // scroll event sends START_DRAG marked not horizontal, then DRAG_TO. Once the
                // scroll is horizontal, START_DRAG goes out once and later events send only
                // DRAG_TO.
                if (!mIsDragMode) {
                    if (mIsXScrollMode) {
                        mIsDragMode = true;
                    }
                    int[] startPoint = { (int) e1.getX(), (int) e1.getY(), mIsXScrollMode ? 1 : 0 };
                    mHandler.dispatchMessage(mHandler.obtainMessage(START_DRAG, startPoint));
                    float[] dragTo = { e2.getX(), e2.getY(), distanceX, distanceY };
                    mHandler.dispatchMessage(mHandler.obtainMessage(DRAG_TO, dragTo));
                } else {
                    if (!mIsDragMode && mIsXScrollMode) {
                        mIsDragMode = true;
                    }
                    float[] dragTo = { e2.getX(), e2.getY(), distanceX, distanceY };
                    mHandler.dispatchMessage(mHandler.obtainMessage(DRAG_TO, dragTo));
                }

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Taps are ignored during a drag, and returning false leaves the event unconsumed.
                if (!mIsDragMode) {
                    mHandler.dispatchMessage(mHandler.obtainMessage(DOUBLE_TAP, (int) e.getX(), (int) e.getY()));
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!mIsDragMode) {
                    mHandler.dispatchMessage(mHandler.obtainMessage(SINGLE_TAP, (int) e.getX(), (int) e.getY()));
                    return true;
                }
                return false;
            }

        }, null, true);

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mIsTwoFingerScrollMode)
                    return false;

                // A factor of exactly 1 is skipped, so START_SCALE always carries a real change.
                if (detector.getScaleFactor() == 1)
                    return false;
                // Sent once per scale gesture, just before its first ON_SCALE.
                if (mIsStartScale) {
                    mHandler.dispatchMessage(mHandler.obtainMessage(START_SCALE, Float.valueOf(detector.getScaleFactor())));
                    mIsStartScale = false;
                }
                mHandler.dispatchMessage(mHandler.obtainMessage(ON_SCALE, new float[] {
                    detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY()
                }));

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A scale cannot begin during a single-finger drag.
                if (mIsDragMode) {
                    return false;
                }
                mIsScalingMode = true;
                mIsStartScale = true;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                mIsScalingMode = false;
                mIsStartScale = false;
            }
        });

        // Shares the scaled touch slop as the vertical travel a finger must exceed before a scroll
        // is reported.
        mTwoFingerScrollDetector = new TwoFingerScrollDetector(sTouchSlop);
        mTwoFingerScrollDetector.setListener(new ITwoFingerScrollListener() {

            @Override
            public void onScroll(boolean scrollUp) {
                // Clears the pending START_SCALE, so a scale later in the same gesture sends only
                // ON_SCALE. The direction argument is not passed on.
                mIsStartScale = false;
                mHandler.dispatchMessage(mHandler.obtainMessage(TWO_FINGER_SCROLL));
            }
        });
    }

    /**
     * Only the handler checks this flag.
     */
    public void disableDetection() {
        mIsEnabled = false;
    }

    public void enableDetection() {
        // Re-enabling clears the scale and multi-touch flags before callbacks resume. The drag and
        // scroll flags are left as they are.
        if (!mIsEnabled) {
            mIsScalingMode = false;
            mIsStartScale = false;
            mIsMultiTouch = false;
            mIsEnabled = true;
        }
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Each new gesture starts outside horizontal scroll mode.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mIsXScrollMode = false;
        }

        // A second finger during a single-finger drag ends the drag at the first pointer's
        // position. That event then reaches no detector.
        if (!mIsMultiTouch && mIsDragMode && ev.getPointerCount() > 1) {
            mIsDragMode = false;
            mHandler.dispatchMessage(mHandler.obtainMessage(END_DRAG, (int) ev.getX(), (int) ev.getY()));
            return false;
        }
        // Multi-touch latches until ACTION_UP or ACTION_CANCEL, even after extra fingers lift.
        if (!mIsMultiTouch)
            mIsMultiTouch = ev.getPointerCount() > 1;

        // Short-circuits, so the two-finger detector sees events only once multi-touch is latched.
        // The ACTION_POINTER_DOWN that latches it already has two pointers, so that event does
        // reach it.
        mIsTwoFingerScrollMode = mIsMultiTouch && mTwoFingerScrollDetector.onTouchEvent(ev);

        // Scale detection runs first so that flags set in onScaleBegin are visible to the gesture
        // detector's callbacks for the same event.
        mScaleGestureDetector.onTouchEvent(ev);
        boolean result = mGestureDetector.onTouchEvent(ev);

        // ACTION_UP and ACTION_CANCEL clear every mode. END_DRAG is sent only for a single-finger drag.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // The reset runs after both detectors, so onFling, which the gesture detector calls on
            // this ACTION_UP, still sees the horizontal-scroll and drag flags.
            resetScrollMode();
            if (mIsDragMode && !mIsMultiTouch) {
                mIsDragMode = false;
                mHandler.dispatchMessage(mHandler.obtainMessage(END_DRAG, (int) ev.getX(), (int) ev.getY()));
            }
            mIsMultiTouch = false;
            mIsTwoFingerScrollMode = false;
            mIsDragMode = false;
        }
        return result;
    }

    private void resetScrollMode() {
        mIsXScrollMode = false;
    }

    /**
     * Must be set before any event arrives while enabled, since the handler calls it without a
     * null check.
     */
    public void setActionsImplementator(IGalleryActions galleryActions) {
        mGalleryActions = galleryActions;
    }

}
