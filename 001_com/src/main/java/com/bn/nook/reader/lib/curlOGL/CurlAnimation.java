/*
 * Moves the page-curl point in a straight line from a source point to a target point over an
 * animation run by CurlViewAnimation. The constructor fast-forwards mCurrentPhase by how much of
 * the page width the curl has already covered, so a drag that is nearly done finishes in fewer
 * phases. The target event is stored for the superclass to fetch once the animation ends.
 */
package com.bn.nook.reader.lib.curlOGL;

import android.graphics.RectF;

import com.bn.nook.reader.lib.controller.NavigationManager;

public class CurlAnimation extends CurlViewAnimation {
    private float mAnimationSourceX;
    private float mAnimationSourceY;
    private float mAnimationTargetX;
    private float mAnimationTargetY;
    private int mAnimationTargetEvent;

    protected CurlAnimation(CurlView curlView, float sourceX, float sourceY, float targetX,
                            float targetY, int targetEvent) {
        super(curlView, 50L);

        mAnimationSourceX = sourceX;
        mAnimationSourceY = sourceY;
        mAnimationTargetX = targetX;
        mAnimationTargetY = targetY;
        mAnimationTargetEvent = targetEvent;

        // In single-page mode the page width is taken as twice the distance of targetX from zero.
        // For example, with targetX -300 and sourceX 100, width is 600 and distance is 400, so the
        // start phase is one third of mPhases (10 of 30).
        if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
            float width = (Math.abs(targetX) * 2);
            float distance = Math.abs(sourceX - targetX);
            if (distance < width) {
                // The phase is only advanced when the remaining distance is shorter than the
                // width, so a full-width move starts at the inherited phase.
                mCurrentPhase = (int) ((1 - (distance / width)) * mPhases);
            }
        } else {
            RectF rightRect = mRenderer.getPageRect(2);
            float width = rightRect.width();
            // In two-page mode the distance is measured to the right page's left edge at the
            // furthest, so a target past that edge does not count as extra distance.
            float endX = targetX < rightRect.left ? rightRect.left : targetX;
            float distance = Math.abs(sourceX - endX);
            if (distance < width) {
                mCurrentPhase = (int) ((1 - (distance / width)) * mPhases);
            }
        }

    }

    public void animationIteration() {
        float curlX = mAnimationSourceX;
        float curlY = mAnimationSourceY;
        // Linear interpolation: at progress 0.5 the curl sits halfway between the source and the
        // target on each axis.
        curlX += (mAnimationTargetX - mAnimationSourceX) * ((float) (mProgress));
        curlY += (mAnimationTargetY - mAnimationSourceY) * ((float) (mProgress));
        mCurlView.updateCurlPos(curlX, curlY);
    }

    protected int getAnimationTargetEvent() {
        return mAnimationTargetEvent;
    }
}
