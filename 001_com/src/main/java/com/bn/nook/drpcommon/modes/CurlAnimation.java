/*
 * Moves the page curl in a straight line from a source point to a target point over 300 ms. Each
 * animationIteration interpolates both coordinates by the base class's mProgress and passes the
 * result to the view's updateCurlPos. At construction, setAnimationParams sets the starting phase
 * from how much of the travel is already covered, so a partly dragged curl does not start from
 * phase 0. The target event is kept for callers to read when the animation ends.
 */
package com.bn.nook.drpcommon.modes;

import android.graphics.RectF;

public class CurlAnimation extends CurlViewAnimation
{
    private float                              mAnimationSourceX;
    private float                              mAnimationSourceY;
    private float                              mAnimationTargetX;
    private float                              mAnimationTargetY;
    private int                                mAnimationTargetEvent;
    
    protected CurlAnimation(CurlView curlView, float mAnimationSourceX, float mAnimationSourceY, float mAnimationTargetX, float mAnimationTargetY, int mAnimationTargetEvent)
    {
        super(curlView,300); // 300ms
        // Must run after super, because the base setup fills in mCurlView, mRenderer and mPhases
        // (16), which this call reads.
        setAnimationParams(mAnimationSourceX, mAnimationSourceY, mAnimationTargetX, mAnimationTargetY, mAnimationTargetEvent);
    }
    
    @Override
    public void animationIteration()
    {
        // For example, source x 100, target x -300 and progress 0.5 give 100 + (-400 × 0.5) =
        // -100.
        float currentIntermediateX = mAnimationSourceX + (mAnimationTargetX-mAnimationSourceX) * (float)mProgress;
        float currentIntermediateY = mAnimationSourceY + (mAnimationTargetY-mAnimationSourceY) * (float)mProgress;
        
        mCurlView.updateCurlPos(currentIntermediateX, currentIntermediateY);
    }
    
    private void setAnimationParams(float mAnimationSourceX, float mAnimationSourceY, float mAnimationTargetX, float mAnimationTargetY, int mAnimationTargetEvent)
    {
        if (mCurlView.getViewMode()!= 1)
        {
            // Outside view mode 1 the full travel is taken as twice the target's distance from 0.
            // For example, target -300 gives 600. A source at 100 leaves 400 to travel, so the
            // phase is (1 - 400/600) × 16, which is 5. When the remaining distance is at least the
            // full travel, the phase stays 0.
            float mTotalDirectionLen = Math.abs(mAnimationTargetX) * 2;  // be two times of target
                float mDirectionLeftToTravel = Math.abs(mAnimationSourceX-mAnimationTargetX);
                if (mDirectionLeftToTravel < mTotalDirectionLen)
                {
                    mCurrentPhase = (int) ((1.0f-(mDirectionLeftToTravel/mTotalDirectionLen)) * mPhases);
                    
                }
        }
        else
        {
            RectF bounds = mRenderer.getPageRect(2);
            float width = bounds.width();
            // The effective end point is the larger of the page-2 rectangle's left edge and the
            // target x. The phase is then the covered share of the page width, scaled to mPhases.
            float minViable = bounds.left;
            if (!(mAnimationTargetX < minViable))
                minViable = mAnimationTargetX;
            float targetDiff = Math.abs(mAnimationSourceX-minViable);
            if (targetDiff < width)
                mCurrentPhase = (int) ((1.0f-(targetDiff/width)) * mPhases);
        }
        
            // The parameters shadow the fields, so the assignments need this.
            this.mAnimationSourceX = mAnimationSourceX;
            this.mAnimationSourceY = mAnimationSourceY;
            this.mAnimationTargetX = mAnimationTargetX;
            this.mAnimationTargetY = mAnimationTargetY;
            this.mAnimationTargetEvent = mAnimationTargetEvent;
            
    }
    
    protected int getAnimationTargetEvent()
    {
        return mAnimationTargetEvent;
    }
}
