/*
 * Tap target placed at a point or rectangle inside a FrameLayout, built as a clickable frame with
 * a 64x64 image centred in it. The caller attaches the frame, passes screen bounds through setRect
 * and then calls layout; layout does nothing until setRect has been called. setVisibility shows
 * the mark after the configured delay and, when animated, replays a shrink-enlarge-restore pulse
 * at 1, 3 and 5 seconds past that delay, while hiding it removes any pending steps.
 */
package com.bn.nook.reader.ui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorvoro.app.lib.R;

public class HotSpotMark {

	private ImageView mHotSpotMarkView;
	private FrameLayout mHotSpotMarkViewFrame;
	private PointF mCoords = null;
	/**
	 * Rectangle passed to the RectF constructor, which getInitialRect copies; it stays null after
	 * the PointF constructor.
	 */
	private RectF mRect = null;
	/**
	 * Bounds last passed to setRect; while null, layout returns without laying out.
	 */
	private RectF mRecta = null;
	/**
	 * Half the side of the square laid out around mCoords when no positive-size rect is set; the
	 * constructor replaces 32 with the hotspot_touch_radius dimension.
	 */
	private int mRadius = 32;
	private AnimationSet mAnimSet = null;
	private long mDelay = 0;
	private Runnable mShowMarkRunnable = null;
	private Runnable mAnimationPart = null;

	public HotSpotMark(Context context, PointF coords, View.OnClickListener listener, long delay) {
		mHotSpotMarkViewFrame = new FrameLayout(context);
		mHotSpotMarkView = new ImageView(context);
		mRadius = (int)context.getResources().getDimension(R.dimen.hotspot_touch_radius);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(64, 64);
		lp.gravity = Gravity.CENTER;
		mHotSpotMarkViewFrame.addView(mHotSpotMarkView, lp);
		mHotSpotMarkViewFrame.setOnClickListener(listener);
		mCoords = new PointF(coords.x, coords.y);
		mDelay = delay;
		
		// Passing false lets each child keep its own interpolator. The start offsets chain three
		// 200 ms scales about the view centre into one 600 ms pulse: 1.0 to 0.5, then 0.5 to 1.5
		// from 200 ms, then 1.5 to 1.0 from 400 ms. setFillBefore(false) keeps the later two from
		// applying their start scale before their offset.
		mAnimSet = new AnimationSet(false);
		ScaleAnimation shrinkAnim = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 
				0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		ScaleAnimation enlargeAnim = new ScaleAnimation(0.5f, 1.5f, 0.5f, 1.5f, ScaleAnimation.RELATIVE_TO_SELF,
				0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		ScaleAnimation backToNormalAnim = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF,
				0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		
		shrinkAnim.setDuration(200);
		shrinkAnim.setFillEnabled(true);
		enlargeAnim.setDuration(200);
		enlargeAnim.setStartOffset(200);
		enlargeAnim.setFillEnabled(true);
		enlargeAnim.setFillBefore(false);
		backToNormalAnim.setDuration(200);
		backToNormalAnim.setStartOffset(400);
		backToNormalAnim.setFillEnabled(true);
		backToNormalAnim.setFillBefore(false);
		
		mAnimSet.addAnimation(shrinkAnim);
		mAnimSet.addAnimation(enlargeAnim);
		mAnimSet.addAnimation(backToNormalAnim);
	}

	public HotSpotMark(Context context, RectF rect, View.OnClickListener listener, long delay) {
		this(context, new PointF(rect.centerX(), rect.centerY()), listener, delay);
		mRect = rect;
		// A rect with positive width and height hides the image and makes the frame unclickable,
		// so setVisibility, which shows only while the image is visible, never shows this mark and
		// the frame takes no clicks.
		if(mRect.width() > 0 && mRect.height() > 0) {
			mHotSpotMarkView.setVisibility(View.INVISIBLE);
			mHotSpotMarkViewFrame.setClickable(false);
		}
	}
	
	public void attachMarkToFrame(FrameLayout frame) {
		frame.addView(mHotSpotMarkViewFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	public void detachMarkFromFrame(FrameLayout frame) {
		frame.removeView(mHotSpotMarkViewFrame);
	}

	public RectF getInitialRect() {
		return new RectF(mRect);
	}
	
	public void layout() {
		if(mRecta == null) {
			return;
		}
		// A positive-size rect is used as is; otherwise the bounds are a square of side 2 *
		// mRadius centred on mCoords, e.g. coords (100,50) and radius 32 give 68,18 to 132,82.
		if(mRecta.width() > 0 && mRecta.height() > 0) {
			mHotSpotMarkViewFrame.layout((int)mRecta.left, (int)mRecta.top, (int)mRecta.right, (int)mRecta.bottom);
		} else {
			mHotSpotMarkViewFrame.layout((int)mCoords.x - mRadius, (int)mCoords.y - mRadius, (int)mCoords.x + mRadius, (int)mCoords.y + mRadius);
		}
	}
	
	/**
	 * The new rect's centre also moves mCoords, which the fallback square in layout uses.
	 */
	public void setRect(RectF rect) {
		mRecta = new RectF(rect);
		mCoords.x = mRecta.centerX();
		mCoords.y = mRecta.centerY();
	}
		
	public void setVisibility(final int visibility) {
		setVisibility(visibility, true);
	}

	public void setVisibility(final int visibility, boolean animated) {
		// Any other value, GONE included, takes the show path below.
		if (visibility == View.INVISIBLE) {
            mHotSpotMarkView.clearAnimation();
            mHotSpotMarkView.removeCallbacks(mShowMarkRunnable);
            mHotSpotMarkView.removeCallbacks(mAnimationPart);
            mHotSpotMarkViewFrame.setVisibility(View.INVISIBLE);
        } else if(mHotSpotMarkView.getVisibility() == View.VISIBLE){
            mHotSpotMarkView.removeCallbacks(mShowMarkRunnable);
            mHotSpotMarkView.removeCallbacks(mAnimationPart);
            mShowMarkRunnable = new Runnable() {

                public void run() {
                	
                    // Clearing the background first makes setBackgroundResource load the drawable
                    // again rather than skip a repeat of the same resource id.
                    mHotSpotMarkView.setBackgroundDrawable(null);
                    mHotSpotMarkViewFrame.setVisibility(visibility);
                    mHotSpotMarkView.setBackgroundResource(R.drawable.hotspot_animation);
                    
                }
            };
            
            mAnimationPart = new Runnable() {
            	public void run() {
            		
            		// start the animation
            		AnimationDrawable animation = (AnimationDrawable)mHotSpotMarkView.getBackground();
            		// setVisible(true, true) restarts the frame animation from its first frame,
            		// and the scale pulse runs over it.
            		animation.setVisible(true, true);
                	mHotSpotMarkView.startAnimation(mAnimSet);
            	}
            };

            // The show step reaches the queue first and runs at mDelay, 1000 ms before the first
            // animation step that reads the background it sets.
            mHotSpotMarkView.postDelayed(mShowMarkRunnable, mDelay);
            if (animated)
            {
                // The same runnable is posted three times, so the pulse plays at mDelay plus 1, 3
                // and 5 seconds, and one removeCallbacks call drops all three.
                mHotSpotMarkView.postDelayed(mAnimationPart, mDelay + 1000);
                mHotSpotMarkView.postDelayed(mAnimationPart, mDelay + 3000);
                mHotSpotMarkView.postDelayed(mAnimationPart, mDelay + 5000);
            }
        }
	}
}
