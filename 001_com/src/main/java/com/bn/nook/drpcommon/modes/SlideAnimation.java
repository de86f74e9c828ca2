/*
 * Drives a page slide by interpolating the slide position from its start toward 0 when sliding
 * left or 1 when sliding right, and passing each value to the curl view. Duration scales with the
 * distance left to travel, and the starting phase reflects the share already covered, so a
 * half-finished slide resumes mid-way. The longer constructor also sets the phase count and always
 * adds an opening letterbox that shares the slide's progress and duration.
 */
package com.bn.nook.drpcommon.modes;

import android.graphics.RectF;
import android.view.View;

public class SlideAnimation extends CurlViewAnimation {
	
	private float mStartPos;
	private float mTargetPos;
	private boolean mToLeft;
	private LetterboxAnimation mLetterboxAnimation;

	protected SlideAnimation(CurlView parent, long duration, float startPos, boolean toLeft) {
		super(parent, duration);
		setup(duration, startPos, toLeft);
	}
	protected SlideAnimation(CurlView parent, long duration, float startPos, boolean toLeft, 
			float spparam1, float spparam2, float spparam3, float spparam4, 
			float spparam5, float spparam6, View left, View right, View top, View bottom, int newCurlPhases) {
		super(parent, duration);
		// Created before setup so that setup can copy the computed duration into it.
		mLetterboxAnimation = new LetterboxAnimation(parent, left, right, top, bottom, true);
		// The three-argument setup runs after mPhases is set, so the starting phase uses the new
		// phase count.
		setup(duration, startPos, toLeft, newCurlPhases);
	}

	public void animationIteration() {
		// For example, start 0.6 sliding left (target 0) at progress 0.5 gives 0.3.
		float newPos = mStartPos-(mStartPos-mTargetPos)*(float)mProgress;
		mCurlView.updateSlidePos(newPos);
		if(mLetterboxAnimation != null) {
			mLetterboxAnimation.mProgress = mProgress;
			mLetterboxAnimation.animationIteration();
		}
	}
	
	public void finishAnimation() {
		// The curl view is told first, then the letterbox, then the base class.
		mCurlView.updateOnFinishSlide();
		if(mLetterboxAnimation != null) mLetterboxAnimation.finishAnimation();
		super.finishAnimation();
	}
	
	private void setup(long duration, float startPos, boolean toLeft, int newCurlPhases) {
		mPhases = newCurlPhases;
		setup(duration, startPos, toLeft);
	}
	private void setup(long duration, float startPos, boolean toLeft) {
		mStartPos = startPos;
		mTargetPos = toLeft ? 0f : 1f;
		mToLeft = toLeft;
		// Duration 400 from start 0.6 gives 240 when sliding left and 160 when sliding right.
		mDurationTime = (int) (toLeft ? duration*mStartPos : duration*(1-mStartPos));
		// Fraction already travelled. For example, 0.4 with 20 phases gives phase 8, while 0.8 is
		// cubed to 0.512, giving phase 10.
		double progress = toLeft ? (1-mStartPos) : mStartPos;
		if(progress < 0.5) mCurrentPhase = (int) (progress * mPhases);
		else mCurrentPhase = (int) (progress*progress*progress * mPhases);
		if(mLetterboxAnimation != null) mLetterboxAnimation.mDurationTime = mDurationTime;
	}
	
	protected boolean isSlidingToLeft() {
		return mToLeft;
	}
	protected void setLetterBoxes(RectF outerRect, RectF innerRect) {
		if(mLetterboxAnimation != null) mLetterboxAnimation.setLetterBoxes(outerRect, innerRect);
	}

}
