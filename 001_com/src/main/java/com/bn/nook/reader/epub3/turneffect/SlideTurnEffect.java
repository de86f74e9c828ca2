/*
 * Turns pages by sliding: an EPub3ViewPager driven by an EPub3ThumbPagerAdapter does the paging,
 * and position, count and listener calls are passed straight to them. setPagerInterface creates
 * the adapter and hands the WebView to the pager, so it must run before init, updateCount, the
 * count getters and setRightToLeft. When content loads, the WebView is shown nearly transparent
 * and pager touch is turned off until the WebView reports that rendering is complete. The WebView
 * then fades in over 250 ms, after which touch comes back and the spinner is hidden.
 */
package com.bn.nook.reader.epub3.turneffect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.bn.nook.reader.epub3.EPub3WebView;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.epub3.interfaces.EPub3PagerInterface;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

public class SlideTurnEffect extends EPub3TurnEffect {
    EPub3ViewPager mViewPager;
    EPub3ThumbPagerAdapter mPagerAdapter;
    EPub3PagerInterface mPagerInterface;
    EPub3WebView mWebView;
    Context mContext;
    boolean mIsRecordMode;

    /**
     * Passed to startWaitingRender as the limit on how long to wait for render completion.
     */
    int MAX_RENDER_WAITING_THRESHOLD = 2500;

    EPub3WebView.OnRenderCompleteListener mRenderCompleteListner = new EPub3WebView.OnRenderCompleteListener() {
        @Override
        public void onRenderComplete() {
            // With no WebView there is nothing to fade, so touch is turned back on at once;
            // otherwise touch and the spinner wait for the fade-in to end.
            if (mWebView == null) {
                mViewPager.enableTouchEvents(true);
                return;
            }
            mWebView.animate()
                    .alpha(1.0f)
                    .setDuration(250)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mViewPager.enableTouchEvents(true);
                            if (mPagerInterface != null) {
                                mPagerInterface.showSpinner(false);
                            }
                        }
                    });
        }
    };

    public SlideTurnEffect(Context context) {
        mContext = context;
        mViewPager = new EPub3ViewPager(context);
        mViewPager.setBackgroundResource(R.color.epub3_reader_background);
        mViewPager.setId(R.id.epub3_view_pager);
    }

    @Override
    public void init() {
        mViewPager.setAdapter(mPagerAdapter);
        // The WebView stays hidden until onWebContentLoaded shows it.
        if (mPagerInterface != null && mPagerInterface.getWebView() != null) {
            mPagerInterface.getWebView().setVisibility(View.INVISIBLE);
        }
        setupViewsLayoutParams();
    }

    @Override
    public boolean initialized() {
        // True once init has set the adapter.
        return mViewPager.getAdapter() != null;
    }

    @Override
    public void setPagerInterface(FragmentManager fm, EPub3PagerInterface pagerInterface) {
        mPagerInterface = pagerInterface;
        mPagerAdapter = new EPub3ThumbPagerAdapter(mContext, pagerInterface);
        mViewPager.addWebView(pagerInterface.getWebView());
    }

    @Override
    public View getView() {
        return mViewPager;
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPager.addOnPageChangeListener(listener);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        mViewPager.setCurrentItem(item, smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    @Override
    public void setRightToLeft(boolean rightToLeft) {
        // Right-to-left books mirror the pager and the WebView around the Y axis
        if (rightToLeft) {
            mViewPager.setRotationY(180);
            // Also stores the WebView so the render callback fades this same view. A false
            // argument changes nothing, so any earlier rotation stays.
            mWebView = (EPub3WebView) mPagerInterface.getWebView();
            if (mWebView != null) {
                mWebView.setRotationY(180);
            }
        }
    }

    @Override
    public void updateCount(int count) {
        mPagerAdapter.updateCount(count);
    }

    @Override
    public int getRealContentCount() {
        return mPagerAdapter.getRealContentCount();
    }

    @Override
    public int getCount() {
        return mPagerAdapter.getCount();
    }

    @Override
    public void loadWebContentStart(WebView webView) {
        // The cast requires an EPub3WebView. The render-complete listener is detached and the view
        // hidden before the new load; the settings calls reset overview mode and leave the initial
        // scale to the WebView default.
        mWebView = (EPub3WebView) webView;
        mWebView.setRenderCompleteListener(null);
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setInitialScale(0);
    }

    @Override
    public void onWebContentLoaded(WebView webView) {
        if (webView == null) {
            return;
        }
        mWebView = (EPub3WebView) webView;
        // Touch stays off until the fade after rendering ends, so no swipe can start while the
        // page is still nearly invisible.
        mViewPager.enableTouchEvents(false);
        mWebView.startWaitingRender(mRenderCompleteListner, MAX_RENDER_WAITING_THRESHOLD); // See mRenderCompleteListner.onRenderComplete()
        webView.setAlpha(0.01f); // Nearly transparent until rendering completes
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged() {
        // The adapter rebuilds its pages before the pager is resized for the new screen.
        mPagerAdapter.notifyDataSetChanged();
        setupViewsLayoutParams();
    }

    private void setupViewsLayoutParams() {
        // On the first call, with no params yet, the screen size is used even in record mode;
        // record mode only takes effect once params exist.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mViewPager.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ReaderCommonUIUtils.getRealScreenWidth(), ReaderCommonUIUtils.getReaderContentHeight());
        } else {
            if (mIsRecordMode) {
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            } else {
                layoutParams.width = ReaderCommonUIUtils.getRealScreenWidth();
                layoutParams.height = ReaderCommonUIUtils.getReaderContentHeight();
            }
        }
        mViewPager.setLayoutParams(layoutParams);
    }

    @Override
    public void onEnterRecordMode() {
        mIsRecordMode = true;
        setupViewsLayoutParams();
        // The adapter is told the new mode and refreshed so its pages follow it.
        mPagerAdapter.setIsRecordMode(mIsRecordMode);
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onExitRecordMode() {
        mIsRecordMode = false;
        setupViewsLayoutParams();
        mPagerAdapter.setIsRecordMode(mIsRecordMode);
        mPagerAdapter.notifyDataSetChanged();
    }
}
