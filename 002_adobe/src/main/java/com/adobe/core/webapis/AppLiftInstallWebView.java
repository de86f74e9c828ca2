/*
 * Runs a link through a WebView with JavaScript on, following each redirect, until one reaches a
 * Play Store address, which is then opened with an ACTION_VIEW intent. loadUrl records the
 * starting link. If any page load reports an error, that starting link is handed to
 * openInPlayStore instead. This class never adds the WebView to a layout, so it serves only to
 * walk the redirect chain.
 */
package com.adobe.core.webapis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class AppLiftInstallWebView {

    private static final String MARKET_PREFIX = "market://details?id=";
    private static final String PLAYSTORE_PREFIX = "https://play.google.com/store/apps/details?id=";

    private WebView webView;
    private Context mCurrentContext;
    private String mUrlString;

    public AppLiftInstallWebView(Context context) {
        mCurrentContext = context;
        init();
    }

    private static Uri convertToPlayStoreUri(String uri) {
        if (uri.startsWith(PLAYSTORE_PREFIX)) {
            return Uri.parse(MARKET_PREFIX + uri.substring(PLAYSTORE_PREFIX.length()));
        }
        return Uri.parse(uri);
    }

    private void init() {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isPlayStoreUrl(url)) {
                    openInPlayStore(url);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                openInPlayStore(mUrlString);
            }
        };

        webView = new WebView(this.mCurrentContext);
        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        webView.clearCache(true);
        webView.clearHistory();
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // This lets pages call window.open without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(webViewClient);
    }

    private static boolean isPlayStoreUrl(String uri) {
        return uri.startsWith(MARKET_PREFIX) || uri.startsWith(PLAYSTORE_PREFIX);
    }

    private void openInPlayStore(String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, convertToPlayStoreUri(uri));
        // The stored context need not be an Activity, and starting an activity from any other
        // context without NEW_TASK throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        webView.getContext().startActivity(intent);
    }

    public void loadUrl(String urlString) {
        mUrlString = urlString;
        webView.loadUrl(urlString);
    }
}
