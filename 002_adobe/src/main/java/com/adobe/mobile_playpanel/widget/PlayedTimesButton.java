/*
 * A layout that shows a play count in short form, with a b+, m+ or k+ suffix.
 */
package com.adobe.mobile_playpanel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PlayedTimesButton extends LinearLayout {

	TextView playedTimesTextView;

	public PlayedTimesButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayedTimesButton(Context context) {
		this(context, null);
	}

	public void setPlayedTimes(int playedtimes) {
		if (playedTimesTextView != null)

		{
			// Integer division truncates, so 2,500,000 shows "2m+", 1,500 shows "1k+", and 999 or
			// any negative count is shown as it is; nothing is set while the text view is null.
			if (playedtimes / 1000000000 >= 1)
				playedTimesTextView.setText(playedtimes / 1000000000 + "b+");
			else if (playedtimes / 1000000 >= 1)
				playedTimesTextView.setText(playedtimes / 1000000 + "m+");
			else if (playedtimes / 1000 >= 1)
				playedTimesTextView.setText(playedtimes / 1000 + "k+");
			else
				playedTimesTextView.setText(String.valueOf(playedtimes));
		}
	}

}
