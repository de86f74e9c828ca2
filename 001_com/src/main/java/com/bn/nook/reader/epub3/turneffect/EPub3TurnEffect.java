/*
 * Declares the operations a page-turn effect offers the reader: view, pager wiring, item position
 * and count, web content load events, configuration and record mode changes, and direction. throw
 * null raises a NullPointerException, so each method other than onPause and onResume fails unless
 * a subclass overrides it. Those two do nothing by default.
 */
package com.bn.nook.reader.epub3.turneffect;

import android.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.bn.nook.reader.epub3.interfaces.EPub3PagerInterface;

public class EPub3TurnEffect {

    public boolean initialized() {
        throw null;
    }

    public void init() {
        throw null;
    }

    public void setPagerInterface(FragmentManager fm, EPub3PagerInterface pagerInterface) {
        throw null;
    }

    public View getView() {
        throw null;
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        throw null;
    }

    public void setCurrentItem(int item, boolean smooth) {
        throw null;
    }

    public int getCurrentItem() {
        throw null;
    }

    public void updateCount(int count) {
        throw null;
    }

    public int getRealContentCount() {
        throw null;
    }

    public int getCount() {
        throw null;
    }

    /**
     * Overriding is optional here; CurlEffect forwards both to its pager.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void loadWebContentStart(WebView webView) {
        throw null;
    }

    public void onWebContentLoaded(WebView webView) {
        throw null;
    }

    public void onConfigurationChanged() {
        throw null;
    }

    public void onEnterRecordMode() {
        throw null;
    }

    public void onExitRecordMode() {
        throw null;
    }

    public void setRightToLeft(boolean b) {
        throw null;
    }
}
