package com.bn.nook.reader.epub3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.bn.nook.reader.epub3.pageflip.PageFlip;

/**
 * The pager of the EPUB3 reader's curl page turn (layout module_ereader_view_pager_epub3_curl):
 * the page thumbnails, with the page's web view and, over them, the curl view of the GL page-curl
 * renderer. The renderer is not rebuilt: its stand-in, the curl view here, keeps the page shown
 * and the page count but draws nothing, so no curl starts and GL updates have nothing to stop.
 */
public class CurlViewPager extends ViewPager {

    /** The curl view: the page the curl starts from and the book's page count. */
    public static class CurlView {
        private final PageFlip pageFlip = new PageFlip();
        private int pageNo;
        private int totalPage;

        public PageFlip getPageFlip() {
            return pageFlip;
        }

        public void setPageNo(int pageNo) {
            this.pageNo = pageNo;
        }

        public void setTotalPage(int totalPage) {
            this.totalPage = totalPage;
        }
    }

    private final CurlView curlView = new CurlView();
    private boolean curlEnabled = true;

    public CurlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CurlView getCurlView() {
        return curlView;
    }

    /** The page's web view among the pager's children, or null while it has none. */
    public WebView getWebView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof WebView) {
                return (WebView) getChildAt(i);
            }
        }
        return null;
    }

    /** A curl is under way: the stand-in draws none. */
    public boolean isStartCurl() {
        return false;
    }

    public boolean isFingerInLeft() {
        return false;
    }

    public void setStopCurl() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void stopGLUpdate() {
    }

    public void startGLUpdate() {
    }

    public void disableCurl() {
        curlEnabled = false;
    }

    public void enableCurl() {
        curlEnabled = true;
    }
}
