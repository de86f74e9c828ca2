package com.lorvoro.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.Calendar;

/**
 * A profile's reading trend: on how many days of this month it read books (or listened to
 * audiobooks), as a bar out of the month's days.
 */
public class TrendProgressView extends ProgressBar {

    public TrendProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public void setDaysReading(Integer days) {
        setProgress(days == null ? 0 : days);
    }

    public void setDaysListening(Integer days) {
        setDaysReading(days);
    }
}
