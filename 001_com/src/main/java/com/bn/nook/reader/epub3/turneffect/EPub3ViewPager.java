package com.bn.nook.reader.epub3.turneffect;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the slide page turn: its pages are the thumbnails of the content documents, and the
 * shared web view stays over them, in place, as a decor view. Paging by touch can be turned off
 * while a document renders.
 */
public class EPub3ViewPager extends ViewPager {
    private boolean touchEventsEnabled = true;

    public EPub3ViewPager(Context context) {
        super(context);
    }

    public void enableTouchEvents(boolean enabled) {
        touchEventsEnabled = enabled;
    }

    /** Puts the web view over the pages; a view that is in another parent is moved here. */
    public void addWebView(WebView webView) {
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        LayoutParams params = new LayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        params.isDecor = true;
        addView(webView, params);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return touchEventsEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEventsEnabled && super.onTouchEvent(event);
    }
}
