/*
 * Slides up to four letterbox bars open or closed in step with the inherited progress value. The
 * constructor records each bar's current edges, and setLetterBoxes can replace them with edges
 * taken from an outer and an inner rectangle. animationIteration moves the inner edge of each
 * non-null bar between those bounds, and finishAnimation snaps every bar to its end edge. All
 * layout changes are posted to the curl view instead of being applied directly. When opening, bars
 * grow from their outer edge and are made visible; when closing, they shrink back and end
 * invisible.
 */
package com.bn.nook.drpcommon.modes;

import android.graphics.RectF;
import android.view.View;

public class LetterboxAnimation extends CurlViewAnimation {
	
	/**
	 * True opens the bars (outer edge toward inner edge, forced visible); false closes them and
	 * hides them at the finish.
	 */
	private boolean mLboxStart;
	private View mLeft, mRight, mTop, mBottom;
	/**
	 * Each pair holds the outer and inner bound of one bar: horizontal for the left and right
	 * bars, vertical for the top and bottom bars.
	 */
	private int mLeftL, mLeftR;
	private int mRightL, mRightR;
	private int mTopT, mTopB;
	private int mBottomT, mBottomB;
	
	protected LetterboxAnimation(CurlView parent, View left, View right, View top, View bottom, boolean start) {
	    super(parent);
		mLboxStart = start;
		mLeft = left;
		mRight = right;
		mTop = top;
		mBottom = bottom;
		// A null bar keeps zero bounds, and every later method skips it.
		if(left != null) {
			mLeftL = left.getLeft();
			mLeftR = left.getRight();
		}
		if(right != null) {
			mRightL = right.getLeft();
			mRightR = right.getRight();
		}
		if(top != null) {
			mTopT = top.getTop();
			mTopB = top.getBottom();
		}
		if(bottom != null) {
			mBottomT = bottom.getTop();
			mBottomB = bottom.getBottom();
		}
	}

	public void animationIteration() {
		// mProgress is read when the runnable executes, not when it is posted.
		mCurlView.post(new Runnable() {
			public void run() {
				if(mLeft != null) {
					// Only the right edge moves. For example, with mLeftL 0, mLeftR 100 and
					// progress 0.25, opening puts it at 25 and closing puts it at 75.
					mLeft.layout(mLeft.getLeft(), mLeft.getTop(), 
							(int)(mLboxStart ? mLeftL+(mLeftR-mLeftL)*(float)mProgress : mLeftR-(mLeftR-mLeftL)*(float)mProgress) , 
							mLeft.getBottom());
					if(mLboxStart) mLeft.setVisibility(View.VISIBLE);
					if(mLboxStart) mLeft.setAlpha(1);
				}
				if(mRight != null) {
					mRight.layout((int) (mLboxStart ? mRightR-(mRightR-mRightL)*(float)mProgress : mRightL+(mRightR-mRightL)*(float)mProgress), 
							mRight.getTop(), mRight.getRight(), mRight.getBottom());
					if(mLboxStart) mRight.setVisibility(View.VISIBLE);
					if(mLboxStart) mRight.setAlpha(1);
				}
				if(mTop != null) {
					// The top bar spans from the left bar's right edge to the right bar's left
					// edge, so it relies on those two bars having been laid out first in this
					// runnable.
					mTop.layout(mLeft == null ? mTop.getLeft() : mLeft.getRight(), mTop.getTop(), 
						mRight == null ? mTop.getRight() : mRight.getLeft(), 
								(int) (mLboxStart ? mTopT+(mTopB-mTopT)*(float)mProgress : mTopB-(mTopB-mTopT)*(float)mProgress));
					if(mLboxStart) mTop.setVisibility(View.VISIBLE);
					if(mLboxStart) mTop.setAlpha(1);
				}
				if(mBottom != null) {
					// The bottom bar's top edge moves up from mBottomB to mBottomT when opening,
					// and back down when closing.
					mBottom.layout(mLeft == null ? mBottom.getLeft() : mLeft.getRight(), 
							(int) (mLboxStart ? mBottomB-(mBottomB-mBottomT)*(float)mProgress : mBottomT+(mBottomB-mBottomT)*(float)mProgress), 
								mRight == null ? mBottom.getRight() : mRight.getLeft(), 
									mBottom.getBottom());
					if(mLboxStart) mBottom.setVisibility(View.VISIBLE);
					if(mLboxStart) mBottom.setAlpha(1);
				}
			}
		});
	}
	/**
	 * Sets the exact end edges whatever the last progress was; unlike the iteration, the top and
	 * bottom bars keep their own left and right edges here.
	 */
	public void finishAnimation() {
		mCurlView.post(new Runnable() {
			public void run() {
				if(mLeft != null) {
					mLeft.layout(mLeft.getLeft(), mLeft.getTop(), mLboxStart ? mLeftR : mLeftL, mLeft.getBottom());
					if(!mLboxStart) mLeft.setVisibility(View.INVISIBLE);
				}
				if(mRight != null) {
					mRight.layout(mLboxStart ? mRightL : mRightR, mRight.getTop(), mRight.getRight(), mRight.getBottom());
					if(!mLboxStart) mRight.setVisibility(View.INVISIBLE);
				}
				if(mTop != null) {
					mTop.layout(mTop.getLeft(), mTop.getTop(), mTop.getRight(), mLboxStart ? mTopB : mTopT);
					if(!mLboxStart) mTop.setVisibility(View.INVISIBLE);
				}
				if(mBottom != null) {
					mBottom.layout(mBottom.getLeft(), mLboxStart ? mBottomT : mBottomB, mBottom.getRight(), mBottom.getBottom());
					if(!mLboxStart) mBottom.setVisibility(View.INVISIBLE);
				}
			}
		});
		// The base finish runs immediately, before the posted layout runnable executes.
		super.finishAnimation();
	}


	/**
	 * Float edges are truncated to int. Only bars that exist are updated, and iterations run after
	 * this call use the new bounds.
	 */
	protected void setLetterBoxes(RectF outerRect, RectF innerRect) {
		if(mLeft != null) {
		    mLeftL = (int)outerRect.left;
	        mLeftR = (int)innerRect.left;
		}
		if(mRight != null) {
            mRightL = (int)innerRect.right;
            mRightR = (int)outerRect.right;
		}
		if(mTop != null) {
            mTopT = (int)outerRect.top;
            mTopB = (int)innerRect.top;
		}
		if(mBottom != null) {
            mBottomT = (int)innerRect.bottom;
            mBottomB = (int)outerRect.bottom;
		}
	}

}
