/*
 * Hosts a web page with a script bridge, together with the native recent-items and gift-card
 * panels in one layout. The constructor inflates the layout, sets web and chrome clients, and
 * exposes a JSI object to page scripts as "JSNI". reload loads the shop page, refresh and onResume
 * re-query both native panels, and onDestroy releases the bridge and the web view. Load errors and
 * bridge requests both lead to showGetConnectedIfNecessary, which throttles the connection prompt.
 */
package com.lorvoro.lib.YNT;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.widget.NookWebView;
import com.lorvoro.encore.D;
import com.lorvoro.app.lib.R;
import com.lorvoro.web.Auth;
import com.lorvoro.web.JSI;
import com.lorvoro.web.ResourceManager;

public class YourNookToday extends FrameLayout implements JSI.JsiCallback {

    private NookWebView mWebView;
    private ConnectivityWatcher mConnectivityWatcher;
    private JSI mJSI;
    private final ProgressBar mProgress;
    /**
     * Uptime in milliseconds of the last connection check; it starts at 0, so the first offline
     * check can launch the prompt once uptime passes 4 seconds.
     */
    private long mShowGetConnectedPreviousMoment;

    private YntRecentView mYntRecent;
    private YntGiftCardView mYntGiftCard;


    public YourNookToday(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.your_nook_today, this);
        mWebView = (NookWebView)findViewById(R.id.web_view);
        mConnectivityWatcher = new ConnectivityWatcher(getContext());
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mJSI = new JSI(context, mWebView, this);
        mWebView.addJavascriptInterface(mJSI, "JSNI");
        mWebView.setVerticalScrollBarEnabled(false);

        mProgress = (ProgressBar)findViewById(R.id.progress);


        mYntRecent = (YntRecentView) findViewById(R.id.current_read);
        mYntGiftCard = (YntGiftCardView) findViewById(R.id.gift_card_view);
    }

    /**
     * Clearing mWebView makes repeated calls skip the web view destroy.
     */
    public void onDestroy() {
        mJSI.destroy();
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    public void onResume() {
        refresh();
    }

    public void refresh() {
        mYntGiftCard.refresh();
        mYntRecent.refresh();
    }

    public void reload() {
        D.logcat("YNT", "reload");
        // Auth builds the full shop URL from this path before the page is loaded.
        String url = Auth.buildShopUrl(mWebView.getContext(), "/your-nook.html", null);
        mWebView.loadUrl(url);
    }

    // implementation of JSI callback interface
    @Override
    public void setUpEnabled(boolean enabled) {
        // do nothing
    }

    @Override
    public void showGetConnected() {
        showGetConnectedIfNecessary();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            showGetConnectedIfNecessary();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            D.logcat("YNT", "onPageFinished");
            mProgress.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // block all navigation requests from the loaded page
            D.logcat("YNT", "is loading some url, that it's not supposed to, Blocking it per Uri's request: " + url);
            // Returning true cancels every navigation, so the web view stays on the page reload
            // loaded.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            D.logcat("YNT", "shouldInterceptRequest: " + url);
            // Serves a local copy when ResourceManager has one for the URL; otherwise the default
            // handler loads it.
            WebResourceResponse response = ResourceManager.createLocalResourceResponse(getContext(), url);
            if (response == null) {
                response = super.shouldInterceptRequest(view, url);
            }
            return response;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar follows load progress and is hidden in onPageFinished.
            mProgress.setProgress(newProgress);
        }


        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);

            D.logcat("YNT", "onConsoleMessage(): message: " + message + ", line: " + lineNumber + " sourceID: " + sourceID);
        }

    }



    /**
     * Launches the get connected activity if the internet is unreachable,
     * at most once every 4 seconds.
     */
    private void showGetConnectedIfNecessary() {
        D.logcat("YNT", "showGetConnectedIfNecessary");
        if (mConnectivityWatcher != null) {
            boolean connected = !mConnectivityWatcher.isInternetUnreachable();
            D.logcat("YNT", "showGetConnectedIfNecessary: connected = " + connected);
            // The timestamp is updated on every call, even when connected, so the prompt needs
            // more than 4000 ms since any earlier check. Offline calls at 10000 and 12000 suppress
            // the second prompt and restart the window at 12000. The web view's context must be an
            // Activity for the cast to succeed.
            if (!connected && (SystemClock.uptimeMillis() - mShowGetConnectedPreviousMoment > 4000)) {
                CommonLaunchUtils.launchGetConnectedActivity((Activity)mWebView.getContext());
            }
        }
        mShowGetConnectedPreviousMoment = SystemClock.uptimeMillis();
    }

}
