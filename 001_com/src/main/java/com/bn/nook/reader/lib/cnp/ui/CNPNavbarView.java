/*
 * Hosts the bottom navigation bar's ViewPager and, on EPD devices, passes hardware page keys to
 * the pager page that is showing. A page gets the keys only if the pager's adapter is a
 * PageAdapter and the page view implements PageKeyListener.
 */
package com.bn.nook.reader.lib.cnp.ui;

import com.lorvoro.app.lib.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.lorvoro.lib.epdcommon.EpdUtils;

import paging.PageKeyListener;

import pager.PageAdapter;

public class CNPNavbarView extends RelativeLayout {

    ViewPager pager;

    public CNPNavbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.cnp_navbar_layout, this, true);
        pager = (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (isShown() && EpdUtils.isEpdDevice()) {
            if ( (EpdUtils.isNextPageKey(keyCode) || EpdUtils.isPreviousPageKey(keyCode))    &&
                  pager != null  &&  pager.getAdapter() != null  &&  pager.getAdapter() instanceof PageAdapter) {

                // use the page keys to page the content contained in the bottom navBar items ...
                final int curr = pager.getCurrentItem();
                final PageAdapter pageAdapter = (PageAdapter) pager.getAdapter();
                // The current item index is used directly as an index into the adapter's view
                // list, so that list must stay in the same order as the pager's pages.
                final View pageView = pageAdapter.getViews().get(curr);
                if (pageView instanceof PageKeyListener) {
                    if (EpdUtils.isNextPageKey(keyCode)) {
                        ((PageKeyListener)pageView).onNextPageKeyEvent(event);
                    } else {
                        ((PageKeyListener)pageView).onPreviousPageKeyEvent(event);
                    }
                }
            }
        }
        // This line runs in every case, so a page key goes to the page view and is also dispatched
        // normally to the children.
        return super.dispatchKeyEvent(event);
    }
}
