package com.bn.nook.reader.lib.swipe;

import android.content.Context;
import android.view.animation.AnimationUtils;

/**
 * This class encapsulates horizontal scrolling movement. It gets used in smooth scrolling.
 */
public class SwipeScroller {

    private int mCurrX;
    private int mDuration;
    private float mDurationReciprocal;
    private float mDeltaX;
    private int mFinalX;
    private boolean mIsFinished;
    private long mStartTime;
    private int mStartX;

    /**
     * Set in startScroll so that viscousFluid(1.0) returns exactly 1.0.
     */
    private float mViscousFluidNormalize;
    /*
     * Viscous fluid is a way interpolation mixed 
     * with velocity and acceleration calculation
     * */
    private float mViscousFluidScale;

    protected SwipeScroller(Context context) {
        // Starts finished, so computeScrollOffset returns false until startScroll runs.
        mIsFinished = true;
    }

    /**
     * Viscous fluid interpolation.
     * 
     * @param x
     *            The elapsed fraction of the animation.
     * @return Returns the interpolated fraction of the distance.
     */
    private float viscousFluid(float x) {
        // Scaled by 10, so x=0.05 becomes 0.5. Below 1 the result is x - (1 - e^-x). At the end,
        // x=1.0 becomes 10, and 0.3679 + 0.6321*(1 - e^-9) ≈ 0.9999 before normalizing to 1.
        x *= mViscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float)Math.exp(-x));
        } else {
            // This is e^-1, the first branch's value at x=1, so the curve stays continuous there.
            float start = 0.36787945f;
            x = start + (1.0f - start) * (1.0f - (float)Math.exp(1.0f - x));
        }
        x *= mViscousFluidNormalize;
        return x;
    }

    /**
     * Computes offset.
     * 
     * @return False if the scroll was already finished, true otherwise.
     */
    protected boolean computeScrollOffset() {
        if (mIsFinished) {
            return false;
        }

        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);
        // Past the duration, the position snaps exactly to mFinalX, with no rounding residue. That
        // call still returns true; the next returns false. A zero duration snaps on the first
        // call.
        if (timePassed < mDuration) {
            float percentTime = timePassed * mDurationReciprocal;
            float viscousFluid = viscousFluid(percentTime);
            float distance = viscousFluid;
            mCurrX = mStartX + Math.round(distance * mDeltaX);
        } else {
            mCurrX = mFinalX;
            mIsFinished = true;
        }
        return true;
    }

    /**
     * Force the calculation to finish.
     * 
     * @param finished
     *            Whether the scroll has finished or not.
     */
    protected final void forceFinished(boolean finished) {
        mIsFinished = finished;
    }

    /**
     * Returns the current x offset of the scroll.
     * 
     * @return The current x coordinate of the animation.
     */
    protected final int getCurrX() {
        return mCurrX;
    }

    /**
     * Calculates the smooth scroll.
     * 
     * @param startX
     *            Initial x-coordinate value.
     * @param startY
     *            Initial y-coordinate value.
     * @param dx
     *            Distance to travel in the x-direction.
     * @param dy
     *            Distance to travel in the y-direction.
     * @param duration
     *            Duration of the scroll.
     */
    protected void startScroll(int startX, int startY, int dx, int dy, int duration) {

        // startY and dy are ignored; only horizontal movement is tracked.
        mIsFinished = false;
        mDuration = duration;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStartX = startX;
        mFinalX = startX + dx;
        mDeltaX = dx;
        mDurationReciprocal = 1.0f / (float) mDuration;
        mViscousFluidScale = 10.0f;
        // The factor must be 1 before calling viscousFluid(1.0), or the previous scroll's factor
        // would be folded into the new one.
        mViscousFluidNormalize = 1.0f;
        mViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
    }
}
