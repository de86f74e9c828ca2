/*
 * Animates the renderer's camera and scale from a start point and zoom to a target, optionally
 * driving a nested LetterboxAnimation with the same progress. The constructor derives the phase
 * count from how far the camera and zoom travel. A null lboxStart means no letterbox. Each
 * iteration interpolates position and zoom linearly and sets the renderer scale to the zoom's
 * reciprocal; finish snaps to the target. The padding rectangle from setPagePaddings is passed to
 * setCamera3 on every step.
 */
package com.bn.nook.drpcommon.modes;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

public class PanAndZoomAnimation extends CurlViewAnimation {
	
	/**
	 * Easing that is symmetric about 0.5 and maps 0, 0.5 and 1 to themselves; the 0.7 power makes
	 * it change fastest near the middle and slowest at the ends.
	 */
	public static final ProgressFunction sPanAndZoomProgress = new ProgressFunction() {
		
		@Override
		public double progress(double progress) {
			return progress > 0.5 ? 
					(Math.pow(progress-0.5, 0.7) + Math.pow(0.5, 0.7))/2 / Math.pow(0.5, 0.7):
					(-Math.pow(0.5-progress, 0.7) + Math.pow(0.5, 0.7))/2 / Math.pow(0.5, 0.7);
		}
	};
	
	private float mAniPanAndZoomStartScale;
	private float mAniPanAndZoomTargetScale;
	private PointF mAniPanAndZoomStartPoint = new PointF();
	private PointF mAniPanAndZoomTargetPoint = new PointF();
	private LetterboxAnimation mLetterboxAnimation;
	private RectF mPad;
	
	protected PanAndZoomAnimation(CurlView parent, long duration, float startX, float startY, 
			float targetX, float targetY, float saScale, float eaScale, 
			Boolean lboxStart, View left, View right, View top, View bottom) {
		super(parent, duration);
		setAnimationParams(startX, startY, targetX, targetY, saScale, eaScale);
		// With no letterbox, mLetterboxAnimation stays null and every letterbox call below does
		// nothing.
		if(lboxStart==null) return;
		mLetterboxAnimation = new LetterboxAnimation(parent, left, right, top, bottom, lboxStart);
	}

	
	public void animationIteration() {
		PointF nCamPos = new PointF();
		float deltaScale = mAniPanAndZoomTargetScale - mAniPanAndZoomStartScale;
		nCamPos.x = mAniPanAndZoomStartPoint.x+(mAniPanAndZoomTargetPoint.x - mAniPanAndZoomStartPoint.x)*(float)mProgress;
		nCamPos.y = mAniPanAndZoomStartPoint.y+(mAniPanAndZoomTargetPoint.y - mAniPanAndZoomStartPoint.y)*(float)mProgress;
		// Zoom is interpolated first and then inverted. For example, start 1, target 2 and
		// progress 0.5 give zoom 1.5 and scale about 0.667.
		mRenderer.setScale(1f/(mAniPanAndZoomStartScale + deltaScale*(float)mProgress));
		mRenderer.setCamera3(nCamPos, mPad);

		if(mLetterboxAnimation != null) {
			// The nested animation gets this animation's progress, so the bars move in step with
			// the camera.
			mLetterboxAnimation.mProgress = mProgress;
			mLetterboxAnimation.animationIteration();
		}
	}
	
	public void finishAnimation() {
		// Letterbox finish is posted first; the renderer is then set exactly to the target.
		if(mLetterboxAnimation != null) mLetterboxAnimation.finishAnimation();
		setOnFinishScaleAndCamera();
		super.finishAnimation();
	}
	
	private void setAnimationParams(float startX, float startY, 
			float targetX, float targetY, float saScale, float eaScale) {
		float deltaX = targetX - startX;
		float deltaY = targetY - startY;
		// Straight-line distance plus absolute zoom change, put through atan and divided by pi/2,
		// gives a value in 0 to 1. mPhases therefore falls between 20 and 39. For example,
		// distance 0.3 plus change 0.7 gives atan(1) = pi/4, angle 0.5 and 30 phases.
		float deltaLength = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		float dScale = (eaScale - saScale);
		// Square root of the square is the absolute zoom change.
		dScale = (float) Math.sqrt(dScale*dScale);
		double angle = Math.atan(deltaLength + dScale) / (Math.PI*0.5);
		mPhases = (int) (20 * angle) + 20;
		mAniPanAndZoomStartPoint.x = startX;
		mAniPanAndZoomStartPoint.y = startY;
		mAniPanAndZoomStartScale = saScale;
		mAniPanAndZoomTargetScale = eaScale;
		mAniPanAndZoomTargetPoint.x = targetX;
		mAniPanAndZoomTargetPoint.y = targetY;
	}
	
	private void setOnFinishScaleAndCamera() {
		mRenderer.setScale(1f/mAniPanAndZoomTargetScale);
		mRenderer.setCamera3(mAniPanAndZoomTargetPoint, mPad);
	}


	protected void setLetterBoxes(RectF outerRect, RectF innerRect) {
		if(mLetterboxAnimation != null) mLetterboxAnimation.setLetterBoxes(outerRect, innerRect);
	}


	protected void setPagePaddings(RectF pad) {
		mPad = pad;
	}


}
