package com.bn.nook.drpcommon.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.drpcommon.model.ArticleLastReadingPoint;
import com.lorvoro.app.lib.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The text of one article in a web view. Its pages come from the open book through addresses under
 * http://127.0.0.1/, as the article adapter writes them, and the app's assets under
 * http://127.0.0.1/android_asset/ (the fonts under http://127.0.0.1/fonts/). A tap tells the callback, a sideways swipe asks for the next or
 * previous article, and the links "drp:next" and "drp:previous" at the foot of the text do the
 * same.
 */
public class ArticleView extends FrameLayout {
    private static final String TAG = "ArticleView";
    private static final String LOCAL_HOST = "http://127.0.0.1/";
    private static final String ASSETS = "android_asset/";
    private static final String FONTS = "fonts/";

    public interface IArticleViewCallback {
        int getFailedCount(String url);

        ArticleLastReadingPoint getPoint(String key);

        void incrementFailedCound(String url);

        void onChangeArticle(boolean next);

        void onClose();

        void putPoint(String key, ArticleLastReadingPoint point);

        void webviewClicked();
    }

    protected Activity mContext;
    protected WebView mWebView;
    protected Handler mHandler;
    protected boolean mIsProductDetailSubclass;
    protected View mViewFrame;
    protected View mCloseButton;
    private IArticleViewCallback mCallback;
    private boolean mIsQRMode;

    public ArticleView(Activity context) {
        super(context);
        mContext = context;
        init();
    }

    public ArticleView(Activity context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init() {
        inflate();
        mWebView = mViewFrame.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new ContentClient());
        final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mCallback != null) {
                    mCallback.webviewClicked();
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mCallback != null && Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
                    mCallback.onChangeArticle(velocityX < 0);
                    return true;
                }
                return false;
            }
        });
        mWebView.setOnTouchListener((v, event) -> gestures.onTouchEvent(event));
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(v -> {
                if (mCallback != null) {
                    mCallback.onClose();
                }
            });
        }
    }

    /** Fills the view frame, its web view and close button. */
    protected void inflate() {
        mViewFrame = View.inflate(getContext(), R.layout.drp_article_view, this);
        mCloseButton = mViewFrame.findViewById(R.id.close_button);
    }

    public void initialize(IArticleViewCallback callback) {
        mCallback = callback;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setIsQRMode(boolean isQRMode) {
        mIsQRMode = isQRMode;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /** Shows an article's html with its base address, first keeping the place of the one shown. */
    public void loadUrl(String baseUrl, String data) {
        saveReadingPoint();
        mWebView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
    }

    /** Keeps the scroll offset of the shown article under its key, the web view's tag. */
    public void saveReadingPoint() {
        Object key = mWebView.getTag();
        if (mCallback != null && key instanceof String && mWebView.getUrl() != null) {
            mCallback.putPoint((String) key, new ArticleLastReadingPoint(mWebView.getScrollY()));
        }
    }

    /** Lets the web view run again when its screen comes back. */
    public void onResume() {
        mWebView.onResume();
    }

    /** Holds the web view's work while its screen is away. */
    public void onPause() {
        mWebView.onPause();
    }

    public void onVisibilityChanged(boolean isVisible) {
        if (!isVisible) {
            saveReadingPoint();
        }
    }

    /** Tells the view that the page at url has finished loading. */
    protected void onPageFinished(String url) {
    }

    private class ContentClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            ArticleView.this.onPageFinished(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("drp:") && mCallback != null) {
                mCallback.onChangeArticle(url.equals("drp:next"));
                return true;
            }
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!url.startsWith(LOCAL_HOST)) {
                return null;
            }
            String name = url.substring(LOCAL_HOST.length());
            InputStream stream = null;
            try {
                stream = name.startsWith(ASSETS)
                        ? getContext().getAssets().open(name.substring(ASSETS.length()))
                        : ContentReader.getInstance().get(name);
                if (stream == null && name.startsWith(FONTS)) {
                    stream = getContext().getAssets().open(name);
                }
            } catch (IOException e) {
                Log.w(TAG, "no content for " + name);
            }
            if (stream == null) {
                if (mCallback != null) {
                    mCallback.incrementFailedCound(url);
                }
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
            }
            String extension = MimeTypeMap.getFileExtensionFromUrl(name);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return new WebResourceResponse(mime != null ? mime : "application/octet-stream", "utf-8", stream);
        }
    }
}
