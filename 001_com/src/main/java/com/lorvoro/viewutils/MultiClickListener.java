package com.lorvoro.viewutils;

import android.os.SystemClock;

/**
 * Reports when a set number of clicks arrive, each within the interval of the one before it, timed
 * with SystemClock.uptimeMillis.
 */
public class MultiClickListener {
    private int clickThreshold;
    private int clickCount;
    private long clickMomentPrevious;
    private int interval;

    public MultiClickListener(int clickThreshold, int interval) {
        this.clickThreshold = clickThreshold;
        this.interval = interval;
    }

    public MultiClickListener(int clickThreshold) {
        this(clickThreshold, 500);
    }

    public boolean onClick() {
        long clickMoment = SystemClock.uptimeMillis();
        // Example with threshold 3 and interval 500: clicks at 0, 300 and 700 ms give counts 1, 2
        // and 3, so the third returns true and the count resets to 0.
        if (clickMoment - clickMomentPrevious < interval) {
            clickCount++;
        } else {
            clickCount = 1;
        }
        clickMomentPrevious = clickMoment;
        if (clickCount >= clickThreshold) {
            clickCount = 0;
            return true;
        }
        return false;
    }
}
