package com.bn.nook.reader.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The popup of a page hotspot: a web view with the hotspot's content (a web page, or a page of the
 * book that the reader serves), placed over the point that was touched and faded in.
 */
public class HotSpotView extends FrameLayout {
    private final WebView mWebView;
    private final int mScreenWidth;
    private final int mScreenHeight;
    private final int mWidth;
    private final int mHeight;
    private Handler mHandler;

    /**
     * The popup takes half of the screen's height and, in view mode 1 (a page fills the width),
     * the width less a margin of 40 pixels each side, as the product popup does; else two thirds
     * of the width.
     */
    public HotSpotView(Context context, int screenWidth, int screenHeight, int viewMode) {
        super(context);
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mWidth = viewMode == 1 ? screenWidth - 80 : screenWidth * 2 / 3;
        mHeight = screenHeight / 2;
        mWebView = new WebView(context);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setLayoutParams(new LayoutParams(mWidth, mHeight));
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /** Centres the popup on the touched point, kept inside the screen. */
    public void setCoords(PointF point) {
        LayoutParams params = new LayoutParams(mWidth, mHeight);
        params.leftMargin = Math.max(0, Math.min(mScreenWidth - mWidth, (int) point.x - mWidth / 2));
        params.topMargin = Math.max(0, Math.min(mScreenHeight - mHeight, (int) point.y - mHeight / 2));
        setLayoutParams(params);
    }

    /** Shows or hides the popup's content. */
    public void toggleHotSpotView(boolean show) {
        mWebView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** A touch on the content goes to the listener (the hotspot's page jump). */
    public void setWebViewOnTouchListener(OnTouchListener listener) {
        mWebView.setOnTouchListener(listener);
    }

    /** The handler of the reader that shows the popup. */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** Fades the popup in over 400 ms, as the product popup does. */
    public void showWithAnim() {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(400);
        startAnimation(animation);
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }
}
