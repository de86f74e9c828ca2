package com.bn.nook.reader.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The popup of a page hotspot: a web page (from the book or the web) shown over the page, grown
 * from where the hotspot was touched. It covers the page; a touch outside the popup closes it.
 */
public class HotSpotView extends FrameLayout {
    private final WebView mWebView;
    private final int mScreenWidth;
    private final int mScreenHeight;
    private PointF mCoords = new PointF(0, 0);
    private Handler mHandler;

    /**
     * @param viewMode the page view mode; in mode 1 (a page fitted to the width) the popup keeps a
     *        margin of 40 pixels at each side, like the product popup
     */
    public HotSpotView(Context context, int screenWidth, int screenHeight, int viewMode) {
        super(context);
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mWebView = new WebView(context);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setBackgroundColor(Color.WHITE);
        int width = viewMode == 1 ? screenWidth - 80 : screenWidth * 3 / 4;
        addView(mWebView, new LayoutParams(width, screenHeight / 2, Gravity.CENTER));
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    toggleHotSpotView(false);
                }
                return true;
            }
        });
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /** The point the popup grows from: where the hotspot was touched. */
    public void setCoords(PointF coords) {
        mCoords = coords;
    }

    /** The reader's handler, kept with the popup that shows over its page. */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void toggleHotSpotView(boolean show) {
        setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setWebViewOnTouchListener(OnTouchListener listener) {
        mWebView.setOnTouchListener(listener);
    }

    /** Grows the popup from the touched point. */
    public void showWithAnim() {
        ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1,
                Animation.ABSOLUTE, mCoords.x - (mScreenWidth - mWebView.getLayoutParams().width) / 2f,
                Animation.ABSOLUTE, mCoords.y - (mScreenHeight - mWebView.getLayoutParams().height) / 2f);
        animation.setDuration(400);
        mWebView.startAnimation(animation);
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void onPause() {
        mWebView.onPause();
    }
}
