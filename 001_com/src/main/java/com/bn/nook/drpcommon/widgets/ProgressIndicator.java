/*
 * Shows reading position either as a thin image bar sliding across the view or as a line of text
 * with the current page and page count, and hides itself a while after being shown. setImageSrc
 * creates the child the other methods update, so it has to run before positions show anything.
 * setPagesCount feeds reset, which sizes the bar, and setCurPage feeds setPos, which moves it.
 * show fades in, then FadeInListener posts HIDE_ME after SHOW_DURATION, ProgressHandler starts the
 * fade-out and FadeOutListener makes the view invisible. alwaysShow blocks show, hide and that
 * timer.
 */
package com.bn.nook.drpcommon.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.drpcommon.utils.BaseAnimationListener;
import com.lorvoro.app.lib.R;

public class ProgressIndicator extends FrameLayout {

	/**
	 * Message code for the delayed fade-out posted to the handler.
	 */
	private static final int HIDE_ME = 12;

	private boolean alwaysShow;

	private ImageView indicator;
	private TextView textIndicator;
	private int iconSrcId = 0;
	private int pagesPreView;
	private int pagesCount;
	private int curPage;
	private int size;
    private Animation fadeInAnimation;

    android.view.animation.Animation fadeOutAnimation;

	private ProgressHandler handler;

	public ProgressIndicator(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.pagesPreView = 1;//default value
		this.pagesCount = 0;
		this.curPage = 0;
		this.size = 10;
		this.alwaysShow = false;
        this.iconSrcId = 0;

		this.init(attrs);
	}

    private void init(AttributeSet attrs) {
        // The handler runs on the main looper, so the delayed hide arrives on the UI thread.
        this.handler = new ProgressHandler(this);

        if (this.indicator != null)
        {
            this.indicator.setVisibility(View.VISIBLE);
        }
        else if (this.textIndicator != null)
        {
            this.textIndicator.setVisibility(View.VISIBLE);
        }

        fadeOutAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out);
        fadeOutAnimation.setAnimationListener(new FadeOutListener(this));

        fadeInAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new FadeInListener(this));

        ProgressIndicator.this.requestLayout();

        if (this.alwaysShow)
        {
            setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Bar length is ((width - 50) * 2) / (pagesCount / pagesPreView), floored at 30 px; width 650,
	 * 20 pages and 2 per view give 1200 / 10 = 120 px. It reads getWidth(), so it only gives a
	 * useful size once the view is laid out. With one page or fewer, or with only text, nothing
	 * changes.
	 */
	private void reset() 
	{
		if (this.pagesCount > 1 && this.indicator != null) 
		{
			this.size = ((this.getWidth() - 50) * 2 ) / (this.pagesCount / this.pagesPreView);
			if(this.size < 30)
			{
				this.size = 30;
			}
			LayoutParams lp = new LayoutParams(this.size, 4);
			lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			this.indicator.setLayoutParams(lp);
			this.requestLayout();
		} 
	}

	/**
	 * Slides the bar by leftMargin = (width - size) * curPage / pagesCount; width 650, size 120
	 * and page 5 of 20 give 530 * 5 / 20 = 132 px. Without an image bar, the text shows the page
	 * one-based, so index 5 reads as 6.
	 */
	private void setPos() 
	{
		if (this.indicator != null && this.pagesCount > 0)
		{
			LayoutParams lp = new LayoutParams(this.size, 4);
			int maxMove = this.getWidth() - this.size;
			lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			lp.leftMargin = (maxMove * this.curPage ) / this.pagesCount;

			this.indicator.setLayoutParams(lp);
			this.requestLayout();
		} 
		else if (this.textIndicator != null)
		{
			this.textIndicator.setText((this.curPage + 1) + " " + this.getContext().getResources().getString(R.string.pages_count_ratio) + " " + this.pagesCount);
		}
	}

	/**
	 * Makes the view invisible with no fade and cancels any running animation; with alwaysShow set
	 * it does nothing.
	 */
	public void hide()
	{ 
		if(!alwaysShow && this.getVisibility() == View.VISIBLE)
		{
			this.setVisibility(View.INVISIBLE);
			this.clearAnimation();
		}
	}

	/**
	 * Consumes every touch so taps on the indicator do not reach views beneath it.
	 */
	public boolean onTouchEvent(MotionEvent ev)
	{
		return true;
	}

	public void setAlwaysShow(boolean val)
	{
		this.alwaysShow = val;	
	}

	/**
	 * Accepts indices from 0 through pagesCount inclusive and ignores others. While the view is
	 * visible, each change restarts the SHOW_DURATION countdown, so the indicator stays up while
	 * pages keep turning.
	 */
	public void setCurPage(int id) 
	{
		if(id >= 0 && id <= this.pagesCount)
		{
			this.curPage = id;
			setPos();
			if (this.getVisibility() == View.VISIBLE && !alwaysShow)
			{
				handler.removeMessages(HIDE_ME);
				handler.sendMessageDelayed(handler.obtainMessage(HIDE_ME), ProgressIndicator.this.SHOW_DURATION);	
			}
		}
	}

	/**
	 * A positive resource id adds an image bar 4 px tall at the left; zero or a negative id adds a
	 * centered grey text view instead. Each call adds another child.
	 */
	public void setImageSrc(int id) 
	{
		this.iconSrcId = id;

		if( this.iconSrcId > 0 )
		{
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 4);
			lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			lp.leftMargin = 0;
			this.indicator = new ImageView(this.getContext());
			this.addView(this.indicator, lp);
			this.indicator.setBackgroundResource(iconSrcId);
		}
		else
		{
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			this.textIndicator = new TextView(this.getContext());
			this.textIndicator.setTextColor(0xFF999999);
			this.addView(this.textIndicator, lp);
		}
	}

	/**
	 * The orientation value is not used; the bar is resized and moved for the current width.
	 */
	public void setOrientation(int ori) 
	{
		this.reset();
        this.setPos();
	}

	public void setPagesCount(int count)
	{
		this.pagesCount = count;
		this.reset();
	}

	/**
	 * Only stored; the bar size picks it up at the next reset, for example from setPagesCount.
	 */
	public void setPagesPerView(int count) 
	{
		this.pagesPreView = count;
	}

	private static final long SHOW_DURATION = 5000;

	/**
	 * Fades in only from a hidden state and only with alwaysShow off; the hide timer starts when
	 * the fade-in finishes.
	 */
	public void show()
	{
        // if is visible, do nothing
		if(!alwaysShow && this.getVisibility() != View.VISIBLE)
		{
			this.setVisibility(View.VISIBLE);
	        this.startAnimation(fadeInAnimation);    // show
		}
	}


    /** Fades the indicator out when its showing time is over. */
    private static class ProgressHandler extends Handler {
        private final ProgressIndicator mIndicator;

        ProgressHandler(ProgressIndicator indicator) {
            super(Looper.getMainLooper());
            mIndicator = indicator;
        }

        @Override
        public void handleMessage(Message msg) {
            // Checks alwaysShow and visibility again on arrival, since either may have changed
            // during the delay.
            if (msg.what == HIDE_ME && !mIndicator.alwaysShow && mIndicator.getVisibility() == View.VISIBLE) {
                mIndicator.startAnimation(mIndicator.fadeOutAnimation);
            }
        }
    }

    /** Once faded in, the indicator stays SHOW_DURATION and then hides. */
    private static class FadeInListener extends BaseAnimationListener {
        private final ProgressIndicator mIndicator;

        FadeInListener(ProgressIndicator indicator) {
            mIndicator = indicator;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Removing pending messages first keeps a single countdown running.
            mIndicator.handler.removeMessages(HIDE_ME);
            mIndicator.handler.sendEmptyMessageDelayed(HIDE_ME, SHOW_DURATION);
        }
    }

    /**
     * When the fade-out ends, hide() makes the indicator invisible.
     */
    private static class FadeOutListener extends BaseAnimationListener {
        private final ProgressIndicator mIndicator;

        FadeOutListener(ProgressIndicator indicator) {
            mIndicator = indicator;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIndicator.hide();
        }
    }
}
