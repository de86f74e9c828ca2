/*
 * Runs a full-screen web view for the URL passed in the url extra and shows a progress bar while
 * pages load. It intercepts navigation so that store and non-web links leave the web view for an
 * external app and close this activity.
 */
package com.adobe.mobile_playpanel.adclients;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.adobe.mobile_playpanel.R;
import com.adobe.mobile_playpanel.util.PanelLog;

/**
 * Displays a partner ad page in an in-app web view; store and non-web links are handed
 * to an external application.
 */
public class PartnerAdsWebBrowserActivity extends Activity {
    private WebView mBrowserWebview;
    private ProgressBar mProgressBar;

    /**
     * Every callback uses mProgressBar, which onCreate assigns before any page load starts.
     */
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String Url) {
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlToDisplay) {
            // Returning true stops the web view from loading the URL itself; returning false lets
            // ordinary http and https pages load in place.
            boolean handled = false;

            if (urlToDisplay != null) {
                Uri uri = Uri.parse(urlToDisplay);
                String host = uri.getHost();
                Intent intent = null;

                if (!urlToDisplay.startsWith("http:") && !urlToDisplay.startsWith("https:")) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                }

                if ("play.google.com".equals(host) || "market.android.com".equals(host)) {
                    String query = uri.getQuery();
                    String targetUrl = "market://details?" + query;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                }

                if (intent != null) {
                    try {
                        startActivity(intent);
                        // The activity closes only after the external app starts; when no app can
                        // handle the link, the failure is logged and this page stays open.
                        finish();
                    } catch (ActivityNotFoundException e) {
                        PanelLog.e("PartnerAdsWebBrowser", "Unable to start activity for " + urlToDisplay);
                    }
                    // Marked as handled even if starting failed, so the web view never tries to
                    // load a non-web scheme itself.
                    handled = true;
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            return handled;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.inmobi_browser_activity);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        Intent thisIntent = getIntent();
        String urlToLoad = thisIntent.getStringExtra("url");

        // Without a url extra there is nothing to show, so the activity finishes and
        // mBrowserWebview stays null.
        if (urlToLoad != null) {
            mBrowserWebview = (WebView) findViewById(R.id.webView);
            mBrowserWebview.getSettings().setJavaScriptEnabled(true);
            mBrowserWebview.setWebViewClient(mWebViewClient);
            mBrowserWebview.getSettings().setLoadWithOverviewMode(true);
            // Overview mode with a wide viewport scales the page to fit the screen width.
            mBrowserWebview.getSettings().setUseWideViewPort(true);
            mBrowserWebview.loadUrl(urlToLoad);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreate finished early because there was no url.
        if (mBrowserWebview != null) {
            mBrowserWebview.stopLoading();
        }
    }
}
