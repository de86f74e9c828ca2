/*
 * A vertical LinearLayout that watches drags passing through it and switches the bars of the host
 * MainActivity, so its context must be a MainActivity. Each move compares the raw y with the
 * previous one: a drag down of more than 3 pixels calls show, and a drag up of more than 4 pixels
 * calls hide. show and hide step through state, so repeating a drag in one direction doesn't
 * repeat the same bar call. Interception is still left to ViewGroup's own decision.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.adobe.mobile_playpanel.MainActivity;

public class TabLinearlayout extends LinearLayout {

	public TabLinearlayout(Context context) {
		this(context, null);
	}

	public TabLinearlayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.setOrientation(VERTICAL);
	}

	public void setAction(boolean isShow) {
		// Locks on this view so that a show and a hide cannot interleave their state changes.
		synchronized (this) {
			if (isShow) {
				this.show();
			} else {
				this.hide();
			}
		}
	}

	public void show() {
		switch (state) {
		// Acts only from NonState, then falls into NaviSate, which only breaks. From TitleState or
		// the starting 0, nothing happens.
		case NonState:
			((MainActivity) mContext).ShowNavigationBar();
			state = NaviSate;
		case NaviSate:
			break;
		}
	}

	/**
	 * From TitleState this hides the action bar. From NaviSate, or any value other than the three
	 * constants, including the starting 0, this shows the title bar instead.
	 */
	public void hide() {
		switch (state) {
		case NonState:
			break;
		case TitleState:
			((MainActivity) mContext).HideActionBar();
			state = NonState;
			break;
		case NaviSate:
		default:
			((MainActivity) mContext).ShowTitleBar();
			state = TitleState;
			break;
		}
	}

	public static final int TitleState = 1;
	public static final int NonState = 2;
	public static final int NaviSate = 3;

	private int state = 0;
	Context mContext;
	float mLastY = -1; // 保存之前的y

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (mLastY == -1) {
			mLastY = e.getRawY();
		}
		float dy1 = 0;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = e.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			dy1 = e.getRawY() - mLastY;
			mLastY = e.getRawY();
			// The thresholds differ, so a drag down of 3 pixels or less, or a drag up of 4 or
			// less, changes nothing.
			if (dy1 > 3) {
				this.setAction(true);
			} else if (dy1 < -4) {
				this.setAction(false);
			}
			break;
		default:
			mLastY = -1; // 手指移开了滑动窗口，设置-1
			break;
		}
		return super.onInterceptTouchEvent(e);
	}
}
