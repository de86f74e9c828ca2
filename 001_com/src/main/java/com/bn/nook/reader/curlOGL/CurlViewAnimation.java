/*
 * Base for frame-counted curl-view animations. startAnimation sets the running flag and requests a
 * render. Each drawAnimation call then computes progress from the frame counter, runs the
 * subclass's animationIteration and requests another render. On the final call progress is forced
 * to 1 and the listener is notified; the frame count comes from
 * NavigationManager.Curl.FRAMES_IN_ANIMATION.
 */
package com.bn.nook.reader.curlOGL;

import com.bn.nook.reader.controller.NavigationManager;

import java.lang.ref.WeakReference;

public abstract class CurlViewAnimation {
    private boolean mAni;

    private CurlViewAnimationListener mAnimationListener;
    protected int mCurrentPhase;    // (current frame of the animation, from 0 up to mPhases + 1)
    protected WeakReference<CurlView> mCurlView;
    private ProgressFunction mProgressFunction;
    protected double mProgress = 0.0;
    protected CurlRenderer mRenderer;
    protected int mPhases;

    public interface CurlViewAnimationListener {
        void onAnimationEnd();
    }

    public interface ProgressFunction {
        double progress(double animationProgress);
    }

    protected CurlViewAnimation(CurlView curlView, long duration) {
        mCurlView = new WeakReference<CurlView>(curlView);
        // The renderer is fetched once, at construction.
        mRenderer = mCurlView.get().getRenderer();
        mCurrentPhase = 0;
        mPhases = NavigationManager.Curl.FRAMES_IN_ANIMATION;
    }

    protected void setDuration(long duration) {
    }

    protected void setAnimationListener(CurlViewAnimationListener listener) {
        this.mAnimationListener = listener;
    }

    public abstract void animationIteration();

    private void finishAnimation() {
        mCurlView.get().requestRender();
        mAni = false;
        if (mAnimationListener != null) {
            mAnimationListener.onAnimationEnd();
        }
    }

    /**
     * Example with 10 phases: calls for frames 0 to 10 give progress 0, 0.1 and so on up to 1.0,
     * and the next call ends the animation with progress 1 applied once more. The optional
     * progress function reshapes the linear value.
     */
    protected void drawAnimation() {
        if (mAni) {
            if (mCurrentPhase >= mPhases + 1) {
                mProgress = 1.0;
                animationIteration();
                finishAnimation();      // (end animation, call listener, etc.)
            } else {
                mProgress = ((double) mCurrentPhase) / ((double) mPhases);      // (progress between 0 up to ~1)
                if (mProgressFunction != null) {
                    mProgress = mProgressFunction.progress(mProgress);
                }
                animationIteration();
                mCurlView.get().requestRender();
                mCurrentPhase++;
            }
        }
    }

    protected boolean isAnimating() {
        return this.mAni;
    }

    protected void startAnimation() {
        mAni = true;
        mCurlView.get().requestRender();
    }
}
