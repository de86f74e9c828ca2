/*
 * A bar that slides in from one edge of its parent, chosen by Type, using translate animations
 * that stay in place after they end. mCurrentPos tracks the current translation along that edge's
 * axis. The hidden position is one full height or width beyond the edge: negative for TOP and
 * LEFT, positive for BOTTOM and RIGHT. setType must be called before slideTo, reset or isVisible,
 * because those methods switch on mType and a null value throws. mReset makes the next slide start
 * from the hidden position.
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class LetterboxView extends View {

	public enum Type { TOP, BOTTOM, LEFT, RIGHT };
	
	private int mWidth = 0;
	private int mHeight = 0;
	
	private Type mType = null;
	
	private float mCurrentPos = 0;
	
	private boolean mReset = true;
	
	public LetterboxView(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}	
	
	/**
	 * Treats values less than 0.1 apart as equal and returns 0; otherwise it returns the sign of
	 * f1-f2.
	 */
	private int compareFloats(float f1, float f2) {
		int retVal = 0;
		
		float diff = f1 - f2;
		
		if (Math.abs(diff) < 0.1f) {
			// Close enough to equal.
			retVal = 0;
		} else if (diff > 0) {
			retVal = 1;
		} else {
			retVal = -1;
		}
		
		return retVal;
	}
	
	/**
	 * Compares against the current view size, not the size cached by slideTo.
	 */
	private boolean isVisible() {
		boolean retVal = true;
		
		switch (mType) {
			case TOP:
				retVal = mCurrentPos > -getHeight();
				break;
			case BOTTOM:
				retVal = mCurrentPos < getHeight();
				break;
			case LEFT:
				retVal = mCurrentPos > -getWidth();
				break;
			case RIGHT:
				retVal = mCurrentPos < getWidth();
				break;
		}
		
		return retVal;
	}
	
	public void hardReset() {
		// A huge negative offset with zero duration moves the bar far past its hidden edge for
		// every type: for example, TOP gives about -Float.MAX_VALUE and BOTTOM gives about
		// +Float.MAX_VALUE.
		this.slideTo(- Float.MAX_VALUE, 0, null);
		
		mReset = true;
		
		this.setVisibility(View.INVISIBLE);
	}
	
	public void reset(long duration) {
		// An offset of 0 slides the bar back to its hidden edge; visibility is set to INVISIBLE
		// right after the animation starts.
		if (isVisible()) {
			slideTo(0, duration, null);
			
			// Do a reset on the next run.
			mReset = true;
			
			this.setVisibility(View.INVISIBLE);
		}
	}
	
	public void setType(Type aType) {
		mType = aType;
	}
	
	public void slideTo(float offset, long duration, Animation.AnimationListener listener) {
		mHeight = this.getHeight();
		mWidth = this.getWidth();
		
		this.setVisibility(View.VISIBLE);
		
		TranslateAnimation anim = null;
		
		float desiredPos;
		
		// For TOP with a height of 100 and an offset of 30, the target is -70. The move is skipped
		// when the target is within 0.1 of the current position, unless a reset is pending.
		switch (mType) {
			case TOP:
				if (mReset) {
					mCurrentPos = -mHeight;
				}
				
				desiredPos = -mHeight + offset;
				
				if (mReset || compareFloats(mCurrentPos, desiredPos) != 0) {
					anim = new TranslateAnimation(0, 0, mCurrentPos, desiredPos);
					mCurrentPos = desiredPos;
				} else {
					return;
				}
				break;
			case BOTTOM:			
				if (mReset) {
					mCurrentPos = mHeight;
				}
				
				desiredPos = mHeight - offset;
				
				if (mReset || compareFloats(mCurrentPos, desiredPos) != 0) {
					anim = new TranslateAnimation(0, 0, mCurrentPos, desiredPos);
					mCurrentPos = desiredPos;
				} else {
					return;
				}
				break;
			case LEFT:
				if (mReset) {
					mCurrentPos = -mWidth;
				}
				
				desiredPos = -mWidth + offset;
				
				if (mReset || compareFloats(mCurrentPos, desiredPos) != 0) {	
					anim = new TranslateAnimation(mCurrentPos, desiredPos, 0, 0);
					mCurrentPos = desiredPos;
				} else {
					return;
				}
				break;
			case RIGHT:
				if (mReset) {
					mCurrentPos = mWidth;
				}
				
				desiredPos = mWidth - offset;
				
				if (mReset || compareFloats(mCurrentPos, desiredPos) != 0) {	
					anim = new TranslateAnimation(mCurrentPos, desiredPos, 0, 0);
					mCurrentPos = desiredPos;
				} else {
					return;
				}
				break;					
		}
		
		mReset = false;
		
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		
		anim.setDuration(duration);
		
		// Fill-after keeps the bar at the end position, which matches mCurrentPos for the next
		// slide.
		anim.setFillAfter(true);
		
		anim.setAnimationListener(listener);
		
		this.startAnimation(anim);
	}
}
