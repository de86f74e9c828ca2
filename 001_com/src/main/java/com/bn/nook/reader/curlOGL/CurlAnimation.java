/*
 * Animates a page curl by moving the curl point in a straight line from a source to a target
 * position. The constructor starts the phase counter partway when the drag has already covered
 * some of the page, and each animationIteration places the curl at the point matching the base
 * class's progress.
 */
package com.bn.nook.reader.curlOGL;

import android.graphics.RectF;

import com.bn.nook.reader.controller.NavigationManager;

public class CurlAnimation extends CurlViewAnimation {
	private float mAnimationTargetX;
	private float mAnimationTargetY;
	private int mAnimationTargetEvent;
	private float mAnimationSourceX;
	private float mAnimationSourceY;
	
	protected CurlAnimation(CurlView curlView, float sourceX, float sourceY, float targetX, float targetY,
			int targetEvent) {
		super(curlView, 50L);
		
		if (!NavigationManager.Curl.SHOW_TWO_PAGES) {
			// Example: targetX -1 gives pageWidth 2; sourceX 0.5 leaves 1.5, so the phase starts
			// at a quarter of mPhases.
			float pageWidth = 2.0F * Math.abs(targetX);
			float curPageWidth = Math.abs(sourceX - targetX);

			if (curPageWidth < pageWidth)
				this.mCurrentPhase = ((int)((1.0F - curPageWidth / pageWidth) * this.mPhases));
		} else {
			RectF pageRect = this.mRenderer.getPageRect(2);
			float pageWidth = pageRect.width();
			// A target left of the page rectangle is clamped to its left edge before measuring.
			float curPageWidth = Math.abs(sourceX - (targetX < pageRect.left ? pageRect.left : targetX));

			if (curPageWidth < pageWidth)
				this.mCurrentPhase = ((int)((1.0F - curPageWidth / pageWidth) * this.mPhases));
		}

		this.mAnimationSourceX = sourceX;
		this.mAnimationSourceY = sourceY;
		this.mAnimationTargetX = targetX;
		this.mAnimationTargetY = targetY;
		this.mAnimationTargetEvent = targetEvent;
	}

	public void animationIteration() {
		// Progress 0 gives the source point and 1 the target.
		float x = this.mAnimationSourceX + (this.mAnimationTargetX - this.mAnimationSourceX) * (float) this.mProgress;
		float y = this.mAnimationSourceY + (this.mAnimationTargetY - this.mAnimationSourceY) * (float) this.mProgress;
		this.mCurlView.get().updateCurlPos(x, y);
	}

	protected int getAnimationTargetEvent() {
		return this.mAnimationTargetEvent;
	}
}
