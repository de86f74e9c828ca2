/*
 * A vertical slider view holding an int value from mMinValue to mMaxValue (0 to 100), drawn as a
 * track drawable with a fill drawable growing up from its bottom and a knob bitmap at the fill's
 * top edge. setValue takes either an int that is clamped to the range or a 0..1 fraction that is
 * scaled to it, then update() turns the value into the fill rect and the knob position. Dragging
 * the knob vertically recomputes the value from the knob center and reports it to the optional
 * Listener on each move and again on release.
 */
package com.lorvoro.vodplayer.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.encore.D;

public class VerticalScrubber extends View {

    private Paint progressPaint,  playedPaint;
    private Rect progressBar, playedBar;
    private Bitmap scrubber, scrubberPressed;
    private Drawable mPlayedDrawable, mProgressDrawable;
    private int scrubberPadding;
    private boolean scrubbing;

    /**
     * scrubberTop is the knob bitmap's top edge, so its center is scrubberTop plus half its
     * height; scrubberCorrection keeps the finger's offset inside the knob while dragging.
     */
    private int scrubberLeft, scrubberTop, scrubberCorrection;

    private boolean showScrubber;

    private int mMaxValue = 100, mMinValue = 0, mCurrentValue;

    public VerticalScrubber(Context context) {
        super(context);
        init(context);
    }

    public VerticalScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VerticalScrubber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        showScrubber = true;

        progressBar = new Rect();
        playedBar = new Rect();

        progressPaint = new Paint();
        progressPaint.setColor(0xFFFFFFFF);

        playedPaint = new Paint();
        playedPaint.setColor(0xFF0078A7);

        DisplayMetrics measure = context.getResources().getDisplayMetrics();

        scrubber = BitmapFactory.decodeResource(getResources(), R.drawable.bn_ic_video_knob_normal );
        scrubberPressed = BitmapFactory.decodeResource(getResources(), R.drawable.bn_ic_video_knob_pressed);
        scrubberPadding = (int) (10 * measure.density);

        mProgressDrawable = getResources().getDrawable(R.drawable.bn_ic_video_volume_track);
        mPlayedDrawable = getResources().getDrawable(R.drawable.bn_ic_video_volume_progress);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = SystemUtils.checkNotNull(listener);
    }

    public void setValue(int value) {
        if (value > mMaxValue)
            value = mMaxValue;
        else if (value < mMinValue)
            value = mMinValue;

        mCurrentValue = value;
        update();
    }
    
    /**
     * The fraction is clamped to 0..1, then scaled and truncated, e.g. 0.333 gives 0 + (int) 33.3
     * = 33.
     */
    public void setValue(float value) {
        if (value > 1f) {
            value = 1f;
        } else if (value < 0) {
            value = 0f;
        }
        float v = value * (mMaxValue - mMinValue);
        mCurrentValue = mMinValue + (int) v;
        update();
    }

    public int getValue() {
        return mCurrentValue;
    }
    
    public int getMaxValue() {
        return mMaxValue;
    }

    public void setShowScrubber(boolean showScrubber) {
        this.showScrubber = showScrubber;
        // Hiding the knob in mid-drag reports the current value and ends the drag, as a release
        // would.
        if (!showScrubber && scrubbing) {
            if ( listener != null ) {
                listener.onValueChanged(getValue());
            }
            scrubbing = false;
        }
        requestLayout();
    }

    /**
     * Only y is tested, against the knob's height widened by scrubberPadding above and below, so
     * any x inside the view can start a drag.
     */
    private boolean inScrubber(float x, float y) {
        int scrubberRight = scrubberLeft + scrubber.getWidth();
        int scrubberBottom = scrubberTop + scrubber.getHeight();
        return scrubberTop - scrubberPadding < y && y < scrubberBottom + scrubberPadding;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The width is limited to the knob plus scrubberPadding on each side plus the view
        // padding; the height spec is taken as given.
        int minWidth = scrubber.getWidth() + (scrubberPadding * 2) + getPaddingLeft() + getPaddingRight();
        measuredWidth = Math.min(minWidth, measuredWidth);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        if (!showScrubber) {
            progressBar.set(0, 0, w, h);
        } else {
            // The track is 4 px wide, centered under the knob column and inset top and bottom by
            // half of the knob height plus padding, so the knob still fits when centered on either
            // end.
            int topPadding = (scrubberPadding + scrubber.getHeight()) / 2;
            int progressX = scrubberPadding + scrubber.getWidth() / 2;
            progressBar.set(getPaddingLeft() + progressX - 2, getPaddingTop() + topPadding, getPaddingLeft() + progressX + 2, h - getPaddingBottom() - topPadding);
            // scrubberLeft is set only here, so the knob's column is fixed by layout; only its top
            // moves.
            scrubberLeft = progressBar.centerX() - scrubber.getWidth() / 2 + 1;
        }

        update();
    }
    
    private void update() {
        playedBar.set(progressBar);
        if (mMaxValue - mMinValue > 0) {
            // The fill height is the track height times value/max. Track height 200 and value 25
            // give 50 px, so the fill top is 50 px above the bottom.
            int playedHeight = (int) ((long) progressBar.height() * (long) mCurrentValue / (long) mMaxValue);
            playedBar.top = playedBar.bottom - playedHeight;
        } else {
            playedBar.top = progressBar.bottom;
        }
        // During a drag the knob follows the finger rather than the fill edge.
        if (!scrubbing) {
            scrubberTop = playedBar.top - scrubber.getHeight() / 2;
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        mProgressDrawable.setBounds(progressBar);
        mPlayedDrawable.setBounds(playedBar);

        mProgressDrawable.draw(canvas);
        mPlayedDrawable.draw(canvas);


        if (showScrubber)
            if (scrubbing)
                canvas.drawBitmap(scrubberPressed, scrubberLeft, scrubberTop, null);
            else
                canvas.drawBitmap(scrubber, scrubberLeft, scrubberTop, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (showScrubber) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (inScrubber(x, y)) {
                        scrubbing = true;
                        scrubberCorrection = y - scrubberTop;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scrubbing) {
                        // After clamping, calculateValue turns the knob position into
                        // mCurrentValue, and update() moves the fill edge to match while leaving
                        // the knob where it was dragged.
                        scrubberTop = y - scrubberCorrection;
                        clampScrubber();
                        calculateValue();
                        if ( listener != null ) {
                            listener.onValueChanged(mCurrentValue);
                        }
                        update();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (scrubbing) {
                        if ( listener != null ) {
                            listener.onValueChanged(mCurrentValue);
                        }
                        // scrubbing is cleared before update() so that update snaps the knob onto
                        // the fill edge for the final value.
                        scrubbing = false;
                        update();
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * The value comes from the knob center's distance below the track top, inverted so that the
     * top means max. Track top 20, height 200 and knob center 70 give 1 - 50/200 = 0.75, so the
     * value is 75.
     */
    private void calculateValue() {
        int scrabberValue = scrubberTop + (scrubber.getHeight() / 2);
        int scraberRelativeValue = scrabberValue - progressBar.top;
        float value = 1f - ((float)scraberRelativeValue / (float) progressBar.height());
        
        mCurrentValue = mMinValue + (int) (value * (mMaxValue - mMinValue));
        
        if(D.D) Log.d("VerticalScrubber", "debug value = "+ mCurrentValue);
    }
    
    /**
     * Keeps the knob center between the track's top and bottom, so calculateValue yields values
     * from mMinValue to mMaxValue.
     */
    private void clampScrubber() {
        int half = scrubber.getHeight() / 2;
        int max = progressBar.bottom - half;
        int min = progressBar.top - half;
        scrubberTop = Math.min(max, Math.max(min, scrubberTop));
    }

    /**
     * Called with the current value on each drag move, on release or cancel, and when the knob is
     * hidden in mid-drag; never called from setValue.
     */
    public interface Listener {
        void onValueChanged(int value);
    }
}
