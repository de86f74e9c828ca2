/*
 * Drives a timed curl animation in steps. startAnimation resets the state and asks for a render.
 * Each drawAnimation call then turns the time elapsed since its first call into a progress value
 * from 0 to 1, optionally reshapes it with a ProgressFunction, lets the subclass apply it in
 * animationIteration, and asks for another render. Once the duration has passed, one final step
 * runs at exactly 1.0. The next call after that clears the animating flag and notifies the
 * listener, so finishing takes one extra call.
 */
package com.bn.nook.drpcommon.modes;

public abstract class CurlViewAnimation
{
    protected CurlRenderer               mRenderer;
    private ProgressFunction             mProgressFunction;
    /**
     * setup, which every constructor runs, overwrites this with 16.
     */
    protected int                        mPhases = 20;
    protected int                        mCurrentPhase;
    protected long                       mDurationTime;
    protected double                     mProgress = 0.0;
    
    private CurlViewAnimationListener    mAnimationListener;
    private boolean                      mFinished;                   // Whether animation is finished
    private long                         mStartTime = 0;
    private boolean                      mIsAnimating;
    protected CurlView                   mCurlView;
    
    public interface CurlViewAnimationListener
    {
        public void onAnimationEnd();
    }
    
    public interface ProgressFunction        //  gives progress a non-linear distribution instead.
    {
        public double progress(double p);
    }
    
    public abstract void animationIteration();
    
    protected CurlViewAnimation(CurlView curlView)
    {
        this(curlView,300); // 300ms
    }
    
    protected CurlViewAnimation(CurlView curlView, long durationTime)
    {
        setup(curlView, durationTime);
    }
    
    protected void drawAnimation()
    {
        if (!mIsAnimating)
        {
            return;
        }
        
        if (mFinished)
        {
            finishAnimation();
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        // A start time of 0 means no frame has been drawn yet, so timing begins at the first draw
        // rather than at startAnimation.
        if (mStartTime == 0)
        {
            mStartTime = currentTime;    // When first iteration, capture the start time.
        }
        
        long timeFromStart = currentTime-mStartTime;
        // Strictly greater, so at exactly the duration the step is still intermediate. For
        // example, duration 300 and 150 ms elapsed give progress 0.5.
        if (timeFromStart > mDurationTime)
        {
            // animation finished; stay at the final iteration
            mProgress = 1.0;
            animationIteration();
            mFinished = true;
            mCurlView.requestRender();
        }
        else
        {
            // do an intermediate iteration
            mProgress = (double) timeFromStart / (double) mDurationTime;
            if (mProgressFunction != null)
            {
                mProgress = mProgressFunction.progress(mProgress);
            }
            animationIteration();
            mCurlView.requestRender();
            // The phase advances only on intermediate steps.
            mCurrentPhase++;
        }
    }
    
    protected void finishAnimation()
    {
        mCurlView.requestRender();
        // Cleared before the listener runs, so isAnimating already reports false inside
        // onAnimationEnd.
        mIsAnimating = false;
        if (mAnimationListener != null)
        {
            mAnimationListener.onAnimationEnd();
        }
    }
    
    protected boolean isAnimating()
    {
        return mIsAnimating;
    }
    
    protected void setAnimationListener(final CurlViewAnimationListener animationListener)
    {
        this.mAnimationListener = animationListener;
    }
    
    protected void setDuration(final long durationTime)
    {
        mDurationTime = durationTime;
    }
    
    protected void setProgressFunction(final ProgressFunction progressFunction)
    {
        mProgressFunction = progressFunction;
    }
    
    /**
     * Takes the renderer from the view and resets the phase count to 16 and the current phase to
     * 0.
     */
    protected void setup(final CurlView curlView, final long durationTime)
    {
        this.mCurlView = curlView;
        mRenderer = this.mCurlView.getRenderer();
        mDurationTime = durationTime;
        mCurrentPhase = 0;
        mPhases = 16;
    }
    
    protected void startAnimation()
    {
        mFinished = false;
        mStartTime = 0;
        mIsAnimating = true;
        mCurlView.requestRender();
    }
}
