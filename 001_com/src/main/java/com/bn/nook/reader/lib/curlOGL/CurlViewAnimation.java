/*
 * Steps a page-turn animation one phase per rendered frame. startAnimation sets the running flag
 * and asks for a render. Each later drawAnimation call, made once per frame, sets mProgress and
 * lets the subclass move its meshes in animationIteration. It then asks for the next frame, until
 * the phases run out and the listener is told.
 */
package com.bn.nook.reader.lib.curlOGL;

import com.bn.nook.reader.lib.controller.NavigationManager;

/**
 * The base of the lib curl view's page-turn animations (CurlAnimation): frames from phase 0 up to
 * mPhases + 1, one per frame the renderer draws; mProgress runs from 0 to 1 and the listener hears
 * the end.
 */
public abstract class CurlViewAnimation {
    /**
     * True from startAnimation until drawAnimation has drawn the final frame; drawAnimation does
     * nothing while it is false.
     */
    private boolean mAni;

    private CurlViewAnimationListener mAnimationListener;
    protected int mCurrentPhase;
    protected CurlView mCurlView;
    protected double mProgress = 0.0;
    protected CurlRenderer mRenderer;
    protected int mPhases;

    public interface CurlViewAnimationListener {
        void onAnimationEnd();
    }

    protected CurlViewAnimation(CurlView curlView, long duration) {
        mCurlView = curlView;
        mRenderer = curlView.getRenderer();
        mCurrentPhase = 0;
        mPhases = NavigationManager.Curl.FRAMES_IN_ANIMATION;
    }

    protected void setDuration(long duration) {
    }

    protected void setAnimationListener(CurlViewAnimationListener listener) {
        mAnimationListener = listener;
    }

    public abstract void animationIteration();

    /**
     * Progress is mCurrentPhase / mPhases; with mPhases 10, phase 5 draws at 0.5 and phase 10 at
     * 1.0. Phase 11 then draws 1.0 once more, stops the animation and tells the listener.
     */
    protected void drawAnimation() {
        if (mAni) {
            // Progress is set before animationIteration, because the subclass reads it to place
            // the page for this frame.
            if (mCurrentPhase >= mPhases + 1) {
                mProgress = 1.0;
                animationIteration();
                mCurlView.requestRender();
                mAni = false;
                if (mAnimationListener != null) {
                    mAnimationListener.onAnimationEnd();
                }
            } else {
                mProgress = ((double) mCurrentPhase) / ((double) mPhases);
                animationIteration();
                mCurlView.requestRender();
                mCurrentPhase++;
            }
        }
    }

    protected boolean isAnimating() {
        return mAni;
    }

    /**
     * mCurrentPhase is not reset here; only the constructor sets it to 0.
     */
    protected void startAnimation() {
        mAni = true;
        mCurlView.requestRender();
    }
}
