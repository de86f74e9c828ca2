/*
 * A GridView that can measure itself to the height of all its rows instead of its given height,
 * once setHaveScrollbar(false) is called.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ScrollerGridView extends GridView {
	private boolean haveScrollbar = true;

	public ScrollerGridView(Context context) {
		super(context);
	}

	public ScrollerGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollerGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (haveScrollbar) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// AT_MOST with a very large size lets the grid grow to fit every row. The shift keeps
			// that size inside the bits MeasureSpec allows.
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
							MeasureSpec.AT_MOST));
		}
	}

	/**
	 * Takes effect on the next measure pass, because this method does not request a layout itself.
	 */
	public void setHaveScrollbar(boolean hasScrollbar) {
		haveScrollbar = hasScrollbar;
	}

}
