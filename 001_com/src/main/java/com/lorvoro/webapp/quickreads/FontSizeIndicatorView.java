package com.lorvoro.webapp.quickreads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of ten marks, one for each text size of the reads page, filled up to the current size
 * (1 to 10), which the text settings dialog shows for a moment after each change.
 */
public class FontSizeIndicatorView extends View {
    private static final int SIZES = 10;

    private final Paint mFilled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEmpty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mFontSize;

    public FontSizeIndicatorView(Context context) {
        this(context, null);
    }

    public FontSizeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFilled.setColor(Color.DKGRAY);
        mEmpty.setColor(Color.LTGRAY);
        setMinimumHeight((int) (8 * getResources().getDisplayMetrics().density));
    }

    public void setCurrentFontSize(int fontSize) {
        mFontSize = Math.max(1, Math.min(SIZES, fontSize));
        invalidate();
    }

    public void increment() {
        setCurrentFontSize(mFontSize + 1);
    }

    public void decrement() {
        setCurrentFontSize(mFontSize - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) getWidth() / SIZES;
        for (int i = 0; i < SIZES; i++) {
            canvas.drawRect(i * width + 2, 0, (i + 1) * width - 2, getHeight(), i < mFontSize ? mFilled : mEmpty);
        }
    }
}
