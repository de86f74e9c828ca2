/*
 * Recognizes a two-finger vertical scroll and reports its direction to a listener. A scroll starts
 * when a second finger lands more than 20 pixels from the first. It continues while moves keep
 * both fingers apart and moving the same vertical way. When a finger lifts, the scroll is reported
 * if either finger has travelled beyond the touch slop. onTouchEvent returns true while such a
 * scroll is being tracked or reported.
 */
package com.bn.nook.drpcommon.controllers;

import android.view.MotionEvent;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.Constants;

public class TwoFingerScrollDetector {
    private int mTouchSlop;
    private float mStartY;
     /**
      * Last Y of each finger, compared with the next move to check that both go the same way.
      */
     private float mPrevY0;
     private float mPrevY1;
    /**
     * Finger positions when the second finger landed. The lift compares against mY0 and mY1.
     */
    private float mX0;
    private float mX1;
    private float mY0;
    private float mY1;
    private ITwoFingerScrollListener mListener;
    private boolean mIsScrolling;

    static private final String TAG = TwoFingerScrollDetector.class.getSimpleName();

    public TwoFingerScrollDetector(int touchSlop) {
        if (Constants.DBG) {
            Log.d(TAG, " [DRP]      [TwoFingerScrollDetector] ");
        }
        mTouchSlop = touchSlop;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_DOWN:
            mX0 = ev.getX(0);
            mX1 = ev.getX(1);
            mY0 = ev.getY(0);
            mY1 = ev.getY(1);

            Math.abs(mY0-mY1);
            Math.abs(mX0-mX1);

            // If there's enough separation between the two fingers it is a scroll start event.
            if ((float) Math.sqrt(Math.pow((mX0 - mX1), 2) + Math.pow((mY0 - mY1), 2)) > 20){
                mStartY = mPrevY0 = ev.getY(0);
                mPrevY1 = ev.getY(1);
                mIsScrolling = true;
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mIsScrolling && ev.getPointerCount() >= 2)  {
                // the two fingers are still far enough apart
                if ((float) Math.sqrt(Math.pow((ev.getX(0) - ev.getX(1)), 2)
                        + Math.pow((ev.getY(0) - ev.getY(1)), 2)) > 20){
                    // how far fingers have moved
                    float deltaY0 = mPrevY0-ev.getY(0);
                    float deltaY1 = mPrevY1-ev.getY(1);

                    // A zero delta counts as either direction, so a finger that holds still does
                    // not break the scroll.
                    if ((deltaY0 >= 0 && deltaY1 >= 0) || (deltaY0 <= 0 && deltaY1 <= 0)) {
                        mPrevY0 = ev.getY(0);
                        mPrevY1 = ev.getY(1);
                        return true;
                    }
                }
                // fingers too close or moving in opposite directions: the scroll is broken
                mIsScrolling = false;
                return false;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // ACTION_UP carries only one pointer, so only a finger lifting while another stays
            // down can report.
            if (mIsScrolling && mListener != null && ev.getPointerCount() > 1) {
                // Stop the scroll
                if (Math.abs(ev.getY(0) - mY0) <= mTouchSlop &&
                    Math.abs(ev.getY(1) - mY1) <= mTouchSlop) {
                    mIsScrolling = false;
                    return false;
                }
                // Compares pointer 0's Y at the lift with its start. With mStartY 500 and getY 380
                // the difference is 120, so scrollUp is true.
                mListener.onScroll((mStartY-ev.getY()) > 0);
                mIsScrolling = false;
                return true;
            }
            break;
        }
        return false;
    }


    public void setListener(ITwoFingerScrollListener listener) {
        mListener = listener;
    }

}
