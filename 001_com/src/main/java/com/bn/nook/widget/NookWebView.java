package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebView of the app's web pages (the storefront): JavaScript and DOM storage on, an offset
 * below a header that scrolled away, and whether the view is paused.
 */
public class NookWebView extends WebView {

    /** The base of the clients of a NookWebView. */
    public static class NookWebViewClient extends WebViewClient {
    }

    private boolean mPausing;

    public NookWebView(Context context) {
        super(context);
        init();
    }

    public NookWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Moves the page down by the height of a header above it, 0 for none.
     */
    public void setOffset(int offset) {
        setTranslationY(offset);
    }

    /** Whether the view is paused: between onPause and onResume. */
    public boolean isPausing() {
        return mPausing;
    }

    @Override
    public void onPause() {
        mPausing = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        mPausing = false;
        super.onResume();
    }
}
