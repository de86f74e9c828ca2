/*
 * Marks a tappable hotspot over a FrameLayout. Each mark is a frame holding a centred 64×64 image
 * and sits either around a point or over a non-empty rectangle. Callers attach the frame to a
 * parent, set its area with setRect, and place it with layout(). setVisibility shows it after a
 * delay, gives it an animated background and plays a shrink-grow pulse up to three times. A mark
 * built from a non-empty rectangle hides its image and does not take taps itself; the caller
 * hit-tests getRect() and then calls onClick() to reach the listener.
 */
package com.bn.nook.drpcommon.views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorvoro.app.lib.R;

public class HotSpotMark {

    private AnimationSet mAnimSet;
    /**
     * Half the side of the square used when no non-empty rect is set. The constructor replaces the
     * 32 with the hotspot_touch_radius dimension.
     */
    private int mRadius = 32;
    private PointF mCoords;
    private long mDelay;
    private ImageView mHotSpotMarkView;
    private FrameLayout mHotSpotMarkViewFrame;
    private View.OnClickListener mOnClickListener;
    /**
     * Rectangle passed to the rect constructor; it stays null for marks built from a point.
     */
    private RectF mRect;
    /**
     * Latest rectangle from setRect; getRect and layout() depend on it and do nothing useful while
     * it is null.
     */
    private RectF mRecta;
    /**
     * Both runnables are replaced on each show request and removed again on hide, so only the
     * latest pair can be pending.
     */
    private Runnable mShowMarkRunnable;
    private Runnable mAnimationPart;

    public HotSpotMark(Context context, PointF point, View.OnClickListener listener, long delay) {
        mHotSpotMarkViewFrame = new FrameLayout(context);
        mHotSpotMarkView = new ImageView(context);

        mRadius = (int) context.getResources().getDimension(R.dimen.hotspot_touch_radius);

        // Fixed 64×64 pixels, centred in the frame, so the image sits in the middle of whatever
        // square or rect the frame is laid out to.
        FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(64, 64);
        markParams.gravity = Gravity.CENTER;
        mHotSpotMarkViewFrame.addView(mHotSpotMarkView, markParams);
        mHotSpotMarkViewFrame.setOnClickListener(listener);

        mCoords = new PointF(point.x, point.y);

        mDelay = delay;

        // Three 200 ms scale steps about the centre, started at 0, 200 and 400 ms: 1 → 0.5, 0.5 →
        // 1.5, then 1.5 → 1, 600 ms in all. Setting fillBefore(false) on the later steps stops
        // their start scale from applying during the earlier steps, which would otherwise compound
        // the sizes.
        mAnimSet = new AnimationSet(false);
        ScaleAnimation dim0 = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ScaleAnimation dim1 = new ScaleAnimation(0.5f, 1.5f, 0.5f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ScaleAnimation dim2 = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        dim0.setDuration(200);
        dim0.setFillEnabled(true);
        dim1.setDuration(200);
        dim1.setStartOffset(200);
        dim1.setFillEnabled(true);
        dim1.setFillBefore(false);
        dim2.setDuration(200);
        dim2.setStartOffset(400);
        dim2.setFillEnabled(true);
        dim2.setFillBefore(false);
        mAnimSet.addAnimation(dim0);
        mAnimSet.addAnimation(dim1);
        mAnimSet.addAnimation(dim2);
    }

    /**
     * The rect's centre becomes the point. A non-empty rect hides the image, makes the frame
     * non-clickable and keeps the listener for onClick(). An empty rect leaves a normal point mark
     * whose frame handles taps itself.
     */
    public HotSpotMark(Context context, RectF rectf, View.OnClickListener listener, long delay) {
        this(context, new PointF(rectf.centerX(), rectf.centerY()), listener, delay);
        mRect = rectf;
        if(mRect.width() > 0 && mRect.height() > 0){
            mHotSpotMarkView.setVisibility(View.INVISIBLE);
            mHotSpotMarkViewFrame.setClickable(false);
            mOnClickListener = listener;        
        }
    }

    public void attachMarkToFrame(FrameLayout frame) {
        frame.addView(mHotSpotMarkViewFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void detachMarkFromFrame(FrameLayout frame) {
        frame.removeView(mHotSpotMarkViewFrame);
    }

    public RectF getInitialRect(){
        return new RectF(mRect);
    }
    
    /**
     * Example: with no non-empty rect, centre (100, 50) and radius 32, the result is (68, 18, 132,
     * 82). Each call returns a new copy, so callers may change it freely.
     */
    public RectF getRect() {
        if(mRecta == null){
            return null;
        }
        if(mRecta.width() > 0 && mRecta.height() > 0){
            return new RectF(mRecta);
        }

        return new RectF(mCoords.x - mRadius, mCoords.y - mRadius, mCoords.x + mRadius, mCoords.y + mRadius);
    }

    public int getVisibility() {
        return mHotSpotMarkViewFrame.getVisibility();
    }

    public void layout() {
        if (mRecta != null){
            if(mRecta.width() > 0 && mRecta.height() > 0){
                mHotSpotMarkViewFrame.layout((int)mRecta.left, (int)mRecta.top, (int)mRecta.right, (int)mRecta.bottom);
            }else{
                mHotSpotMarkViewFrame
                        .layout((int) mCoords.x - mRadius, (int) mCoords.y - mRadius, (int) mCoords.x + mRadius, (int) mCoords.y + mRadius);
            }
        }
    }

    /**
     * A non-empty rect is used as given. Otherwise a square of side 2 × radius is built around the
     * rect's left-top corner, not its centre; for example (10, 20, 10, 20) with radius 32 gives
     * (-22, -12, 42, 52).
     */
    public void layout(RectF rectf) {
        if ((rectf != null) && (rectf.width() > 0) && (rectf.height() > 0)) {
            mHotSpotMarkViewFrame.layout((int) rectf.left, (int) rectf.top, (int) rectf.right, (int) rectf.bottom);
        } else {
            mHotSpotMarkViewFrame.layout((int) rectf.left - mRadius, (int) rectf.top - mRadius, (int) rectf.left + mRadius,
                    (int) rectf.top + mRadius);
        }
    }

    /**
     * Returns true only for marks built from a non-empty rect, the only case that stores the
     * listener.
     */
    public boolean onClick() {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(mHotSpotMarkViewFrame);
            return true;
        }

        return false;
    }

    /**
     * Recentering mCoords moves the fallback square in getRect and layout() onto the new rect's
     * centre.
     */
    public void setRect(RectF rectf) {
        mRecta = new RectF(rectf);
        mCoords = new PointF(mRecta.centerX(), mRecta.centerY()); 
        
    }

    public void setVisibility(int visibility) {
        setVisibility(visibility, true);
    }

    public void setVisibility(final int visibility, boolean showAnim) {
        // INVISIBLE cancels pending show and pulse callbacks. Each showing call removes the
        // previous runnables before replacing them, so only the latest ones can be pending here.
        if (visibility == View.INVISIBLE) {
            mHotSpotMarkView.clearAnimation();
            mHotSpotMarkView.removeCallbacks(mShowMarkRunnable);
            mHotSpotMarkView.removeCallbacks(mAnimationPart);

            mHotSpotMarkViewFrame.setVisibility(View.INVISIBLE);
        } else {
            // Show requests act only when the image itself is VISIBLE. Marks built from a
            // non-empty rect keep the image INVISIBLE, so a show request leaves them unchanged.
            if (mHotSpotMarkView.getVisibility() == View.VISIBLE) {
                mHotSpotMarkView.removeCallbacks(mShowMarkRunnable);
                mHotSpotMarkView.removeCallbacks(mAnimationPart);
                mShowMarkRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mHotSpotMarkView.setBackgroundDrawable(null);

                        // The frame takes the requested visibility, and the image gets the
                        // hotspot_animation background. mAnimationPart casts that background to
                        // AnimationDrawable, so it must run after this runnable.
                        mHotSpotMarkViewFrame.setVisibility(visibility);
                        mHotSpotMarkView.setBackgroundResource(R.drawable.hotspot_animation);
                    }
                };

                mAnimationPart = new Runnable() {
                    @Override
                    public void run() {
                        AnimationDrawable ad = (AnimationDrawable) mHotSpotMarkView.getBackground();
                        // setVisible(true, true) restarts the frame animation from its first frame
                        // before the scale pulse starts.
                        ad.setVisible(true, true);
                        mHotSpotMarkView.startAnimation(mAnimSet);
                    }
                };

                // Example: with a 500 ms delay the mark appears at 500 ms and pulses at 1500, 3500
                // and 5500 ms. All three pulses post the same Runnable, so one removeCallbacks
                // cancels every pending pulse.
                mHotSpotMarkView.postDelayed(mShowMarkRunnable, mDelay);
                if (showAnim) {
                    mHotSpotMarkView.postDelayed(mAnimationPart, mDelay + 1000L);
                    mHotSpotMarkView.postDelayed(mAnimationPart, mDelay + 3000L);
                    mHotSpotMarkView.postDelayed(mAnimationPart, mDelay + 5000L);
                }
            }
        }
    }
}
