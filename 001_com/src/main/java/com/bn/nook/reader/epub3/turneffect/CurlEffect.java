/*
 * Runs curl page turns through a CurlViewPager inflated from a layout, and keeps a thumbnail
 * ImageView over the web view while new content renders. setPagerInterface must come first. It
 * installs the thumbnail adapter and a curl listener that turns pages on the reader activity; init
 * then adds or drops the thumbnail based on that interface. setCurrentItem clamps the item, loads
 * its thumbnail and notifies both the page listener and the curl view. A content load raises the
 * thumbnail to alpha 0.99, and 300 ms after the web view reports rendering complete, the runnable
 * drops it to 0.01.
 */
package com.bn.nook.reader.epub3.turneffect;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bn.nook.reader.epub3.EPub3ReaderActivity;
import com.bn.nook.reader.epub3.EPub3WebView;
import com.bn.nook.reader.epub3.interfaces.EPub3PagerInterface;
import com.bn.nook.reader.epub3.pageflip.PageFlip;
import com.bn.nook.reader.epub3.pageflip.PageFlipState;
import com.bn.nook.reader.epub3.ui.CurlViewPager;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.ui.scrubber.BitmapUtils;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;

public class CurlEffect extends EPub3TurnEffect {
    private CurlViewPager mCurlViewPager;
    private EPub3PagerInterface mPagerInterface;
    private Context mContext;

    /**
     * Passed to startWaitingRender as its threshold each time web content loads.
     */
    int MAX_RENDER_WAITING_THRESHOLD = 300;

    /**
     * Overlay showing the current page's thumbnail. init sets it to null when thumbnails are off,
     * and every use checks for null.
     */
    private ImageView mThumbImage;
    private Handler mHandler;
    private Runnable mRunnable;


    private int mCurrentItem;
    private int mTotalCount = 0;
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private EPub3WebView mWebView;

    public CurlEffect(Context context) {
        mCurlViewPager = (CurlViewPager) (LayoutInflater.from(context).inflate(R.layout.module_ereader_view_pager_epub3_curl, null));
        mContext = context;
        mThumbImage = new ImageView(context);
        // Fades the thumbnail to near transparency. It is posted 300 ms after a render completes
        // and cancelled when a new load starts.
        mRunnable = new Runnable() {

            @Override
            public void run() {
                if (mThumbImage != null) {
                    mThumbImage.setAlpha(0.01F);
                }
            }
        };
        // new Handler() binds to the looper of the thread running this constructor, so the fade
        // runs on that thread.
        mHandler = new Handler();
    }

    @Override
    public void init() {
        // Reads mPagerInterface, so setPagerInterface must run first. Dropping the reference here
        // turns off every later thumbnail step.
        if (mPagerInterface.isDisplayThumbnail()) {
            mCurlViewPager.addView(mThumbImage);
        } else {
            mThumbImage = null;
        }

        setupViewsLayoutParams();
    }

    @Override
    public void setPagerInterface(FragmentManager fm, EPub3PagerInterface pagerInterface) {
        mPagerInterface = pagerInterface;
        mCurlViewPager.setAdapter(new EPub3ThumbPagerAdapter(mContext, pagerInterface));

        mCurlViewPager.getCurlView().getPageFlip().setOnPageCurlListener(new PageFlip.OnPageCurlListener() {
            @Override
            public void onPageFlipEnd(PageFlipState state) {
                // The web view goes to the front first and the thumbnail after it, so the
                // thumbnail ends up above the web view after every flip.
                mCurlViewPager.getWebView().bringToFront();
                if (mThumbImage != null) {
                    mThumbImage.bringToFront();
                }

                // Only a curl this pager started turns a page. A forward flip turns right unless
                // the finger began on the left; a backward flip turns left. Either flip state
                // stops the curl, even when no page was turned. pagerInterface must be an
                // EPub3ReaderActivity or the cast throws ClassCastException.
                if (mCurlViewPager.isStartCurl()) {
                    if ((state == PageFlipState.FORWARD_FLIP || state == PageFlipState.BACKWARD_FLIP)) {
                        if (state == PageFlipState.FORWARD_FLIP && !mCurlViewPager.isFingerInLeft()) {
                            ((EPub3ReaderActivity) pagerInterface).turnPageRight();
                        } else if (state == PageFlipState.BACKWARD_FLIP) {
                            ((EPub3ReaderActivity) pagerInterface).turnPageLeft();
                        }
                        mCurlViewPager.setStopCurl();
                    }
                }
            }
        });
    }

    @Override
    public View getView() {
        return mCurlViewPager;
    }

    @Override
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Holds one listener; a second call replaces the first.
        mPageChangeListener = listener;
    }

    @Override
    public void setCurrentItem(int item, boolean smooth) {
        // Clamps to 0..mTotalCount, the extra item being the end of the book. With 10 items, 15
        // becomes 10. Selecting the current item again does nothing and calls no listener.
        if (item < 0) {
            item = 0;
        } else {
            if (item > mTotalCount) {
                item = mTotalCount;
            }
        }
        if (mCurrentItem == item) {
            return;
        }
        mCurrentItem = item;

        // The end-of-book item has no thumbnail, so the image from the previous item stays.
        if (!mPagerInterface.isEndOfBook(mCurrentItem)) {
            setThumbImage();
        }

        // The listener has no null check, so addOnPageChangeListener must run before the first
        // change of item.
        mPageChangeListener.onPageSelected(mCurrentItem);
        mCurlViewPager.getCurlView().setPageNo(mCurrentItem);
    }

    @Override
    public int getCurrentItem() {
        return mCurrentItem;
    }

    @Override
    public void updateCount(int count) {
        // Only the curl view learns the count here, and setCurrentItem clamps against it.
        mTotalCount = count;
        mCurlViewPager.getCurlView().setTotalPage(mTotalCount);
    }

    @Override
    public int getRealContentCount() {
        return mTotalCount;
    }

    @Override
    public int getCount() {
        // Returns the same raw count as getRealContentCount, with no extra end item added.
        return mTotalCount;
    }

    @Override
    public void loadWebContentStart(WebView webView) {
        if (mThumbImage != null) {
            if (mPagerInterface.isDisplayThumbnail()) {
                // Cancels a fade still pending from the previous render so it cannot turn the new
                // thumbnail transparent early.
                mHandler.removeCallbacks(mRunnable);
                mThumbImage.setAlpha(0.99F);
            }
        }
    }

    @Override
    public void onWebContentLoaded(WebView webView) {
        // A null web view is ignored and no render wait starts.
        if (webView == null) {
            return;
        }
        if (mThumbImage != null) {
            mThumbImage.setVisibility(View.VISIBLE);
        }

        // The cast requires an EPub3WebView. The listener posts the fade once rendering completes.
        mWebView = (EPub3WebView) webView;
        mWebView.startWaitingRender(mRenderCompleteListner, MAX_RENDER_WAITING_THRESHOLD);

        // The web view becomes visible at alpha 0.01 while the thumbnail stays shown.
        webView.setAlpha(0.01F);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged() {
        setupViewsLayoutParams();
    }

    @Override
    public void onEnterRecordMode() {
        setupViewsLayoutParams();
    }

    @Override
    public void onExitRecordMode() {
        setupViewsLayoutParams();
    }

    @Override
    public boolean initialized() {
        return true;
    }

    @Override
    public void onPause() {
        mCurlViewPager.onPause();
    }

    @Override
    public void onResume() {
        mCurlViewPager.onResume();        
    }

    private void setThumbImage() {
        if (mThumbImage == null) {
            return;
        }

        Bitmap bitmap = null;
        // Two-page mode maps the item to a page index and pairs that page with the next one. Page
        // index 0 passes no next path, so that spread loads a single page. For example, if item 3
        // maps to page 5, pages 5 and 6 are loaded. The last flag is true only for item 0.
        if (mPagerInterface.needShowTwoPage()) {
            int pageIndex = mPagerInterface.getItemIndexToPageIndex(mCurrentItem);
            String next = null;
            if (pageIndex != 0) {
                next = mPagerInterface.getThumbnailPath(pageIndex+1);
            }
            bitmap = BitmapUtils.loadMultiBitmap(
                    mPagerInterface.getThumbnailPath(pageIndex), next, mPagerInterface.isRightToLeftBook(), mCurrentItem == 0);
        } else {
            bitmap = BitmapUtils.loadBitmap(mPagerInterface.getThumbnailPath(mCurrentItem));
        }
        mThumbImage.setImageBitmap(bitmap);
    }

    private void setupViewsLayoutParams() {
        // Skips when there is no thumbnail or thumbnails are off. Before setPagerInterface the
        // interface is null, and sizing still goes ahead.
        if (mThumbImage == null || (mPagerInterface != null && !mPagerInterface.isDisplayThumbnail())) {
            return;
        }

        // Existing params are reused and must be FrameLayout.LayoutParams, or the cast fails.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mThumbImage.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ReaderCommonUIUtils.getRealScreenWidth(),
                    ReaderCommonUIUtils.getReaderContentHeight());
        } else {
            layoutParams.width = ReaderCommonUIUtils.getRealScreenWidth();
            layoutParams.height = ReaderCommonUIUtils.getReaderContentHeight();
        }

        mThumbImage.setLayoutParams(layoutParams);
    }

    EPub3WebView.OnRenderCompleteListener mRenderCompleteListner = new EPub3WebView.OnRenderCompleteListener() {

        @Override
        public void onRenderComplete() {
            // Does nothing when thumbnails are off or the image was dropped, so no fade is
            // scheduled.
            if (!mPagerInterface.isDisplayThumbnail() || mThumbImage == null) {
                return;
            }
            mHandler.postDelayed(mRunnable, 300);
        }
    };

    /**
     * The flag is ignored; the adapter reads direction from the pager interface itself.
     */
    @Override
    public void setRightToLeft(boolean b) {
    }

    /**
     * Forwards to the curl pager; startGLUpdate, disableCurl and enableCurl below forward the same
     * way.
     */
    public void stopGLUpdate() {
        mCurlViewPager.stopGLUpdate();
        
    }

    public void startGLUpdate() {
        mCurlViewPager.startGLUpdate();
        
    }

    public void disableCurl() {
        mCurlViewPager.disableCurl();        
    }

    public void enableCurl() {
        mCurlViewPager.enableCurl();
        
    }
}
