package com.bn.nook.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame over a page that holds its hot spot marks (links to articles, products and web
 * pages); it tells its listener after each layout so the marks can place themselves.
 */
public class HotSpotFrame extends FrameLayout {

    public interface OnLayoutListener {
        void onLayout();
    }

    private OnLayoutListener listener;

    public HotSpotFrame(Context context) {
        super(context);
    }

    public HotSpotFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (listener != null) {
            listener.onLayout();
        }
    }
}
