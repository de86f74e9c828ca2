package com.bn.nook.drpcommon.views;

import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.model.ArticleLastReadingPoint;
import com.lorvoro.app.lib.R;

public class ProductView extends ArticleView {

    private FrameLayout mBlankView;
    private String mLink;
    /**
     * Counts are keyed by the path's hashCode, so two paths with the same hash share one count.
     * They live only as long as this view.
     */
    private SparseIntArray failedCounts = new SparseIntArray();

    public ProductView(DRPCommonActivity context, int scale, Handler handler) {
        super(context);
        initWebView(scale);
        this.setHandler(handler);   
        // The flag is set only after the base constructor returns, so code running inside that
        // constructor sees its earlier value.
        mIsProductDetailSubclass = true;
    }

    public ProductView(DRPCommonActivity context, AttributeSet attrs) {
        super(context, attrs);
        mIsProductDetailSubclass = true;
    }
    
    public String getLink() {
        return mLink;
    }
    
    @Override
    public void init() {
        super.init();
        super.initialize(new IArticleViewCallback() {

            @Override
            public int getFailedCount(String path) {
                // A path with no recorded failure counts as 0.
                return failedCounts.get(path.hashCode(), 0);
            }

            @Override
            public ArticleLastReadingPoint getPoint(String path) {
                return null;
            }

            @Override
            public void incrementFailedCound(String path) {
                int count = getFailedCount(path);
                failedCounts.put(path.hashCode(), count + 1);
            }

            @Override
            public void onChangeArticle(boolean goBack) {
            }

            // Going back until canGoBack() is false empties the history, then the empty message
            // 943 goes to mHandler. The handler must have been set, as the three-argument
            // constructor does.
            @Override
            public void onClose() {
                ProductView.this.setVisibility(View.GONE);
                while(mWebView.canGoBack()){
                    mWebView.goBack();
                }
                mHandler.sendEmptyMessage(943);
            }

            @Override
            public void putPoint(String path, ArticleLastReadingPoint point) {
            }

            @Override
            public void webviewClicked() {
            }
            
        });
    }

    public void loadUrl(String url) {
        String articlePath = "http://127.0.0.1/" + "OPS/" + url;
        mWebView.loadUrl(articlePath);
        mLink = url;
    }

    /** Once the product's page has loaded, hides clipIt and applies the dimension-based heights. */
    @Override
    protected void onPageFinished(String url) {
        // Only the exact product URL gets the script, so later navigations inside the web view are
        // left untouched.
        if (url.equals("http://127.0.0.1/" + "OPS/" + mLink)) {
            mWebView.loadUrl("javascript: (function(){$('clipIt').style.visibility='hidden';"
                    + adjustHeightsJS() + "})()");
        }
    }

    /**
     * Example: image height 300 px and tab height 200 px give "$('bigImageSrc').style.height
     * ='300px';" followed by 200px height assignments for the three tabs. The sizes are read on
     * every call, so values for the current configuration are used.
     */
    private String adjustHeightsJS() {
        int imageHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.product_details_image_height);
        int tabHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.product_details_tab_height);
        return "$('bigImageSrc').style.height ='" + imageHeight + "px';"
                + "$('overviewTab').style.height='" + tabHeight + "px';"
                + "$('contactTab').style.height='" + tabHeight + "px';"
                + "$('relatedItemsTab').style.height='" + tabHeight + "px';";
    }

    public void onConfigurationChanged() {
        mWebView.loadUrl("javascript: (function(){" + adjustHeightsJS() + "})()");
        // The blank view is raised over the content for 2000 ms while the reapplied heights take
        // effect; mBlankView is set in inflate().
        mBlankView.setVisibility(View.VISIBLE);
        mBlankView.bringToFront();
        mBlankView.postDelayed(new Runnable() {

            @Override
            public void run() {
                mBlankView.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Fades the whole view in over 400 ms, keeping the close button hidden until the fade ends.
     */
    public void showWithAnim(PointF point) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                mCloseButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                mCloseButton.setVisibility(View.INVISIBLE);
            }

        });
        alphaAnimation.setDuration(400);

        startAnimation(alphaAnimation);
    }

    /**
     * Overview mode with a wide viewport fits the page to the view width. The given scale sets the
     * initial zoom, and horizontal scrolling has no scroll bar.
     */
    private void initWebView(int scale) {
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setInitialScale(scale);
        mWebView.setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void inflate() {
        // Inflates product_view into this view and looks up the close button and blank overlay
        // that other methods use.
        mViewFrame = View.inflate(getContext(), R.layout.product_view, this);
        mCloseButton = mViewFrame.findViewById(R.id.popup_menu_close_button);
        mBlankView = (FrameLayout) mViewFrame.findViewById(R.id.blank_view);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
    }
    
    public void refresh() {
        
    }
}
