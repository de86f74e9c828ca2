/*
 * Animates the renderer zoom toward a target over a fixed duration of 250, notifying the curl view
 * on every step. When zooming in, it interpolates the zoom linearly, sets the scale to its
 * reciprocal and holds the camera on the given point. Otherwise it interpolates the scale itself
 * and moves the camera from the renderer's centre at construction toward (0.5, 0.5). Strict
 * zoom-outs use cubic easing.
 */
package com.bn.nook.drpcommon.modes;

import android.graphics.PointF;

public class ZoomAnimation extends CurlViewAnimation {
	
	/**
	 * Slow start: progress 0.5 becomes 0.125.
	 */
	private static final ProgressFunction sZoomOutProgress = new ProgressFunction() {
		
		@Override
		public double progress(double progress) {
			return Math.pow(progress, 3.0);
		}
	};
	private PointF mAniZoomTarget = new PointF();
	private float mStartZoom;
	private float mTargetZoom;
	private PointF mStartCenter = new PointF();

	protected ZoomAnimation(CurlView parent, float x, float y, float srcZoom, float targetZoom) {
		super(parent, 250);
		setAnimationParams(x, y, srcZoom, targetZoom);
	}

	
	public void animationIteration() {
		mCurlView.sendMessageZooming();
		// Equal zooms fall to the else branch but keep the default progress function.
		if(this.mTargetZoom > this.mStartZoom) {
			float newZoom = this.mStartZoom + (this.mTargetZoom-this.mStartZoom)*(float)this.mProgress;
			mRenderer.setScale(1f/newZoom);
			mRenderer.setCamera(this.mAniZoomTarget);
		} else {
			// For example, start 2 and target 1 move the scale from 0.5 to 1; at progress 0.5 it
			// is 0.75.
			float newScale = 1f/this.mStartZoom + (1f/this.mTargetZoom-1f/this.mStartZoom)*(float)this.mProgress;
			mRenderer.setScale(newScale);
			PointF nCamPos = new PointF();
			nCamPos.x = this.mStartCenter.x+(0.5f-mStartCenter.x)*(float)this.mProgress;
			nCamPos.y = this.mStartCenter.y+(0.5f-mStartCenter.y)*(float)this.mProgress;
			mRenderer.setCamera2(nCamPos);
		}
	}
	

	private void setAnimationParams(float x, float y, float srcZoom, float targetZoom) {
		mAniZoomTarget.x = x; mAniZoomTarget.y = y;
		mStartZoom = srcZoom;
		mTargetZoom = targetZoom;
		// The camera's start is captured once here from the renderer, which the base constructor
		// must already have set.
		mStartCenter = mRenderer.getCenter();
		if(mStartZoom > mTargetZoom) {
			setProgressFunction(sZoomOutProgress);
		}
	}
}
