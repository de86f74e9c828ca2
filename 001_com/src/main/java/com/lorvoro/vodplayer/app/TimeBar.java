/*
 * A horizontal playback progress bar that draws three layered track drawables (the whole track,
 * the downloaded share and the played part), a draggable knob bitmap, and the current and total
 * time labels on either side. setTime stores the times, formats them, sizes the label box from a
 * zero-filled sample, then asks for a new layout and recomputes the played rect. onLayout places
 * the track from the knob and label widths, and update() turns times into pixels. Touch events
 * move the knob and report the times it points at to the Listener, which must be set before the
 * knob can be touched.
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

import com.bn.nook.util.SystemUtils;
import com.lorvoro.app.lib.R;

public class TimeBar extends View {

    private Paint progressPaint, downloadPaint, playedPaint, timeTextPaint;
    private Rect progressBar, playedBar, downloadBar, timeBounds;
    private Bitmap scrubber, scrubberPressed;
    /**
     * Drawn back to front: mRestDrawable covers the whole track, mDownloadDrawable the downloaded
     * share, and mPlayedDrawable the played part.
     */
    private Drawable mPlayedDrawable, mDownloadDrawable, mRestDrawable;
    /**
     * Milliseconds, since stringForTime divides by 1000 to get seconds.
     */
    private int totalTime, currentTime;
    private int scrubberPadding;
    private boolean scrubbing;

    /**
     * scrubberLeft is the knob bitmap's left edge, so its center is scrubberLeft plus half the
     * knob width; scrubberCorrection keeps the finger's offset inside the knob during a drag.
     */
    private int scrubberLeft, scrubberTop, scrubberCorrection;
    private int vPaddingInPx;

    private int mTextMargin;

    /**
     * Fraction of the track width shown as downloaded; the default of 1 fills the whole track
     * until setDownloadedShare is called.
     */
    private float downloadShare = 1;

    private boolean showTimes, showScrubber;

    private String totalTimeString = "0:00", currentTimeString = "0:00";

    public TimeBar(Context context) {
        super(context);
        init(context);
    }

    public TimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        showTimes = true;
        showScrubber = true;

        mTextMargin = context.getResources().getDimensionPixelSize(R.dimen.time_bar_text_margin);

        progressBar = new Rect();
        playedBar = new Rect();
        downloadBar = new Rect();

        progressPaint = new Paint();
        progressPaint.setColor(0xFFAAAAAA);

        downloadPaint = new Paint();
        downloadPaint.setColor(0xFFFFFFFF);

        playedPaint = new Paint();
        playedPaint.setColor(0xFF0078A7);

        DisplayMetrics measure = context.getResources().getDisplayMetrics();
        float textPoint = 14 * measure.density;
        timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeTextPaint.setColor(0xFFCECECE);
        timeTextPaint.setTextSize(textPoint);

        timeBounds = new Rect();
        // Measuring a sample here gives timeBounds a height before any time is set, so
        // getPreferredHeight works from construction.
        setTimeRect("0:00");

        scrubber = BitmapFactory.decodeResource(getResources(), R.drawable.bn_ic_video_knob_normal);
        scrubberPressed = BitmapFactory.decodeResource(getResources(), R.drawable.bn_ic_video_knob_pressed);
        scrubberPadding = (int) (10 * measure.density);

        mPlayedDrawable = getResources().getDrawable(R.drawable.bn_ic_video_progress);
        mDownloadDrawable = getResources().getDrawable(R.drawable.bn_ic_video_track);
        mRestDrawable = getResources().getDrawable(R.drawable.bn_ic_video_preload);
        vPaddingInPx = (int) (30 * measure.density);
    }

    /**
     * The label box is the sample's text bounds widened on the right by mTextMargin; onLayout and
     * draw add mTextMargin again as the gap to the track.
     */
    private void setTimeRect(String sample) {
        timeTextPaint.getTextBounds(sample, 0, sample.length(), timeBounds);
        timeBounds.set(timeBounds.left, timeBounds.top, timeBounds.right + mTextMargin, timeBounds.bottom);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        // onTouchEvent and setShowScrubber call the listener without a null check, so it has to be
        // set before the knob can be touched.
        this.listener = SystemUtils.checkNotNull(listener);
    }

    public void requestUpdate() {
        update();
    }

    /**
     * The played rect is the track cut to currentTime/totalTime of its width, e.g. width 400,
     * current 30000, total 120000 gives 400*30000/120000 = 100 px. The long casts keep the product
     * from overflowing int for long videos.
     */
    private void update() {
        playedBar.set(progressBar);
        if (totalTime > 0) {
            playedBar.right = playedBar.left + (int) ((long) progressBar.width() * (long) currentTime / (long) totalTime);
        } else {
            playedBar.right = progressBar.left;
        }
        // During a drag the knob follows the finger, so only the played rect is recomputed here.
        if (!scrubbing) {
            scrubberLeft = playedBar.right - scrubber.getWidth() / 2;
        }
        invalidate();
    }

    public int getPreferredHeight() {
        return timeBounds.height() + vPaddingInPx + scrubberPadding;
    }

    public int getBarHeight() {
        return timeBounds.height() + vPaddingInPx;
    }

    public void setTime(int currentTime, int totalTime) {
        // Only when the system property "omap.enhancement" is "true" is currentTime capped at
        // totalTime.
        if ("true".equals(System.getProperty("omap.enhancement"))) {
            currentTime = currentTime > totalTime ? totalTime : currentTime;
        }
        // Unchanged values skip the string formatting, the remeasure and the relayout.
        if (this.currentTime != currentTime || this.totalTime != totalTime) {
            this.currentTime = currentTime;
            this.totalTime = totalTime;
            this.currentTimeString = stringForTime(currentTime);
            this.totalTimeString = stringForTime(totalTime);
            // The sample depends only on the length of the total-time string, so the label width
            // changes only when that length does.
            String sample = getDefaultTimeString(this.totalTimeString.length());
            setTimeRect(sample);
            requestLayout();
            update();
        }
    }

    /**
     * Examples: length 5 ("01:05") gives "00:00", length 7 ("1:02:03") gives "00:00:00", and
     * length 9 gives "000:00:00", because each character beyond 8 prepends one zero.
     */
    private String getDefaultTimeString(int length) {
        String sample;
        if (length < 3)
            sample = "00";
        else if (length < 6)
            sample = "00:00";
        else if (length < 9)
            sample = "00:00:00";
        else {
            StringBuilder builder = new StringBuilder("00:00:00");
            for (int i = 8; i < length; ++i) {
                builder.insert(0, '0');
            }
            sample = builder.toString();
        }
        return sample;
    }

    public void setShowTimes(boolean showTimes) {
        this.showTimes = showTimes;
        requestLayout();
    }

    public void setShowScrubber(boolean showScrubber) {
        this.showScrubber = showScrubber;
        // Hiding the knob in mid-drag ends the drag and reports the knob's time, as a finger
        // release would.
        if (!showScrubber && scrubbing) {
            listener.onScrubbingEnd(getScrubberTime());
            scrubbing = false;
        }
        requestLayout();
    }

    /**
     * Only x is tested, against the knob's width widened by scrubberPadding on each side, so a
     * touch at any height in that column starts a drag.
     */
    private boolean inScrubber(float x, float y) {
        int scrubberRight = scrubberLeft + scrubber.getWidth();
        int scrubberBottom = scrubberTop + scrubber.getHeight();
        return scrubberLeft - scrubberPadding < x && x < scrubberRight + scrubberPadding;
    }

    /**
     * Keeps the knob center between the track's left and right ends.
     */
    private void clampScrubber() {
        int half = scrubber.getWidth() / 2;
        int max = progressBar.right - half;
        int min = progressBar.left - half;
        scrubberLeft = Math.min(max, Math.max(min, scrubberLeft));
    }

    /**
     * Maps the knob center to a time. Knob left 110 and width 20 give center 120; with track left
     * 20 and width 400 that is 100 px, or 100*120000/400 = 30000 ms.
     */
    private int getScrubberTime() {
        return (int) ((long) (scrubberLeft + scrubber.getWidth() / 2 - progressBar.left) * (long) totalTime / (long) progressBar
                .width());
    }

    private void updateDownloadBar() {
        if (progressBar != null)
            downloadBar.set(progressBar.left, progressBar.top, progressBar.left + (int) (progressBar.width() * downloadShare),
                    progressBar.bottom);
    }

    public void setDownloadedShare(float share) {
        // Shares above 1 are cut to 1; the downloaded rect then spans share times the track width
        // from its left end.
        downloadShare = share > 1 ? 1 : share;
        updateDownloadBar();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The height is the timebar_height dimension, limited to the width; the height spec is not
        // used.
        measuredHeight = Math.min(getResources().getDimensionPixelSize(R.dimen.timebar_height), measuredWidth);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        if (showTimes || showScrubber) {
            // The inset of a third of the knob width, plus the label box and margin when times are
            // shown, is applied to both ends, so the right side has room for the total-time label.
            int barLeft = scrubber.getWidth() / 3;
            if (showTimes)
                barLeft += timeBounds.width() + mTextMargin;
            // The track is 4 px tall around barTop, and scrubberTop centers the knob bitmap on it.
            int barTop = (scrubberPadding + h) / 2;
            progressBar.set(getPaddingLeft() + barLeft, barTop - 2, w - getPaddingRight() - barLeft, barTop + 2);
            scrubberTop = barTop - scrubber.getHeight() / 2 + 2;
        } else {
            progressBar.set(0, 0, w, h);
        }

        updateDownloadBar();
        update();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawables are drawn in layer order with the knob over them, so the played part covers
        // the downloaded part, which covers the rest.
        mRestDrawable.setBounds(progressBar);
        mDownloadDrawable.setBounds(downloadBar);
        mPlayedDrawable.setBounds(playedBar);

        mRestDrawable.draw(canvas);
        mDownloadDrawable.draw(canvas);
        mPlayedDrawable.draw(canvas);

        if (showScrubber)
            if (scrubbing)
                canvas.drawBitmap(scrubberPressed, scrubberLeft, scrubberTop, null);
            else
                canvas.drawBitmap(scrubber, scrubberLeft, scrubberTop, null);

        if (showTimes) {
            // Both labels share one baseline, half the text size below the track top.
            int textY = progressBar.top + (int) (timeTextPaint.getTextSize() / 2);
            int textX;

            if (currentTimeString != null) {
                // The current time is right-aligned to end just left of the track; the total time
                // starts at the right padding minus the label width.
                textX = getPaddingLeft() + timeBounds.width() + mTextMargin;
                timeTextPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(currentTimeString, textX, textY, timeTextPaint);
            }
            if (totalTimeString != null) {
                textX = this.getWidth() - getPaddingRight() - timeBounds.width();
                timeTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(totalTimeString, textX, textY, timeTextPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (showScrubber) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            switch (event.getAction()) {
                // scrubberCorrection keeps the knob from jumping so that its left edge lands on
                // the finger.
                case MotionEvent.ACTION_DOWN:
                    if (inScrubber(x, y)) {
                        scrubbing = true;
                        scrubberCorrection = x - scrubberLeft;
                        listener.onScrubbingStart();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (scrubbing) {
                        // currentTime is taken from the knob, then update() moves the played rect;
                        // the knob stays where it was dragged because scrubbing is true.
                        scrubberLeft = x - scrubberCorrection;
                        clampScrubber();
                        currentTime = getScrubberTime();
                        listener.onScrubbingMove(currentTime);
                        update();
                        invalidate();
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag like a release, and both report the knob's final time.
                case MotionEvent.ACTION_UP:
                    if (scrubbing) {
                        listener.onScrubbingEnd(getScrubberTime());
                        scrubbing = false;
                        invalidate();
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * Example: 3725000 ms gives 3725 s, or 1 h 2 min 5 s, shown as "1:02:05"; 65000 ms has no
     * hours and gives "01:05".
     */
    private String stringForTime(long timeMs) {
        int totalSeconds = (int) timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds).toString() : String.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Drag callbacks: start on touch-down on the knob, then a time in ms on each move, then the
     * final time on release, on cancel or when the knob is hidden.
     */
    public interface Listener {
        void onScrubbingStart();

        // Reports current Time
        void onScrubbingMove(int time);

        void onScrubbingEnd(int time);
    }
}
