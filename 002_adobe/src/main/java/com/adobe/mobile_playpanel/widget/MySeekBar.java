/*
 * A SeekBar with ten steps (0 to 9) that shows a popup label above its thumb. A press shows the
 * popup, a release or cancel dismisses it, and each redraw moves it to follow the thumb; callers
 * set and read the label through setSeekBarText and getSeekBarText.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.adobe.mobile_playpanel.R;

public class MySeekBar extends SeekBar {
	private LayoutInflater mInflater;
	private PopupWindow mPopupWindow;
	private View mView;
	private TextView mTvProgress;
	/**
	 * Thumb width in pixels that onDraw assumes when mapping progress to an x offset; it is fixed
	 * here and not read from the thumb drawable.
	 */
	private final int mThumbWidth = 50;
	/*
	 * mPosition[0] = x , mPosition[1] = y
	 */
	private int[] mPosition;

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_style));
		setThumb(getResources().getDrawable(R.drawable.thumb_n));
		setThumbOffset(0);
		setMax(9);
		mInflater = LayoutInflater.from(context);
		mView = mInflater.inflate(R.layout.popwindow_layout, null);
		mTvProgress = (TextView) mView.findViewById(R.id.tvPop);
		mTvProgress.setBackgroundResource(R.drawable.review_rate_red);
		// The inflated view has not been laid out yet, so these sizes are zero; onDraw measures
		// the label and passes its real size on each update.
		mPopupWindow = new PopupWindow(mView, mView.getWidth(), mView.getHeight(), true);
		mPosition = new int[2];
	}

	/**
	 * Both helpers measure with UNSPECIFIED specs, which gives the label its natural size whatever
	 * its text.
	 */
	private int getViewHeight(View catView) {
		catView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
		        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		return catView.getMeasuredHeight();
	}

	private int getViewWidth(View catView) {

		catView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
		        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		return catView.getMeasuredWidth();
	}
	public String getSeekBarText(){
		return mTvProgress.getText().toString();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (this) {

			int width = getWidth();
			int thumbWidth = this.mThumbWidth;
			int progress = getProgress();
			int max = getMax();
			// Maps progress onto the track minus one thumb width; with width 500 and progress 3 of
			// max 9, x = 3*450/9 = 150.
			int x = progress * (width - thumbWidth) / max + 0;

			super.onDraw(canvas);

			if (mPopupWindow != null) {
				try {
					getLocationOnScreen(mPosition);
					// Places the popup at the bar's screen x plus the thumb offset, shifted 30 px
					// left, and 10 px above the bar's top.
					mPopupWindow.update(mPosition[0] + x - 30, mPosition[1] - 10, getViewWidth(mView), getViewHeight(mView));
				} catch (Exception e) {

				}
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				getLocationOnScreen(mPosition);
				// Shown on press at the touch x and dismissed on release or cancel.
				mPopupWindow.showAsDropDown(this, (int) event.getX(), mPosition[1] - 10);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mPopupWindow.dismiss();
				break;
		}

		// Passing the event on keeps normal dragging and progress changes working.
		return super.onTouchEvent(event);

	}

	public void setSeekBarText(String text) {
		this.mTvProgress.setText(text);
	}

}
