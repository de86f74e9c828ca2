package com.lorvoro.web;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CommonLaunchUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bridge between a store page and the app, added to the page's WebView as "JSNI": the page
 * calls its methods to change the native header and menus, open app screens and report errors,
 * and the app calls the page's functions back through callbackWebView.
 */
public class JSI {

    private static final String TAG = "JSI";

    /** What the screen hosting the page does for it. */
    public interface JsiCallback {
        void showGetConnected();

        boolean isPodcastPlaying(String episodeId);

        void goBack();

        void switchTab(String tabTitle);

        void invalidateWebview(int x, int y);

        void playPodcast(String playlistJson, String artist, String album, boolean saveStateFlag, boolean playVideo, boolean shuffleMode);

        void showContextualMenu(String ean, int xCoord, int yCoord);

        void modifyHeader(boolean overrideHome, String title, String hexColor, boolean hideTools, boolean hideBottomNav);

        void showTextOptionsButton(boolean show, String callbackFuncName);

        void showMenuAsync(String filterJson, int x, int y, int xMax, int yMax, String title, String currentValue, String callback);

        void showError();
    }

    private final Context mContext;
    private WebView mWebView;
    private JsiCallback mCallback;
    private String mRootUrl;
    private String mHtmlShopVersion;
    private String mHtmlReadoutsVersion;
    private String mShareData;
    private String mQRParentActivityTitle;

    public JSI(Context context, WebView webView, JsiCallback callback) {
        mContext = context;
        mWebView = webView;
        mCallback = callback;
    }

    /** The page stops reaching the screen, which is going away. */
    public void onDestroy() {
        mCallback = null;
        mWebView = null;
    }

    /**
     * Calls the page's function with the arguments, already in JavaScript form (a quoted string,
     * a number); nothing happens without a function name or a page.
     */
    public void callbackWebView(String function, String arguments) {
        final WebView webView = mWebView;
        if (webView == null || function == null || function.isEmpty()) {
            return;
        }
        final String script = function + "(" + (arguments != null ? arguments : "") + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    public void evaluateJavaScript(String script, ValueCallback<String> callback) {
        if (mWebView != null) {
            mWebView.evaluateJavascript(script, callback);
        }
    }

    /** The page that the storefront opened with; the page goes back to it from deeper pages. */
    public void setRootUrl(String rootUrl) {
        mRootUrl = rootUrl;
    }

    public void setHtmlShopVersion(String version) {
        mHtmlShopVersion = version;
    }

    public void setHtmlReadoutsVersion(String version) {
        mHtmlReadoutsVersion = version;
    }

    /** The title of the screen that shows the reads page, or null while it is paused. */
    public void setQRParentActivityTitle(String title) {
        mQRParentActivityTitle = title;
    }

    /** The product info (JSON) of the article that the page shows; null when none is shown. */
    public void setShareData(String shareData) {
        mShareData = shareData;
    }

    public String getShareData() {
        return mShareData;
    }

    /** Whether the page is the serial reads section (the tab after the daily picks). */
    public boolean isSerialReads() {
        return mRootUrl != null && mRootUrl.contains("serial_reads");
    }

    public boolean isShareable() throws JSONException {
        return new JSONObject(mShareData).optBoolean("shareable");
    }

    /** Offers the shown article's title and link to the apps that share text. */
    public void launchShare() throws JSONException {
        JSONObject article = new JSONObject(mShareData);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, article.optString("title"));
        share.putExtra(Intent.EXTRA_TEXT, article.getString("url"));
        Intent chooser = Intent.createChooser(share, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(chooser);
    }

    /** The page goes back one step in its own history. */
    public void onBackButtonPressed() {
        callbackWebView("onBackButtonPressed", null);
    }

    /** The text options that the user chose (JSON such as {"fontSize":5}) go to the page. */
    public void setTextOptions(String textOptionsJson) {
        callbackWebView("setTextOptions", textOptionsJson);
    }

    // What the page calls.

    @JavascriptInterface
    public String getHtmlReadoutsVersion() {
        return mHtmlReadoutsVersion;
    }

    @JavascriptInterface
    public String getQRParentActivityTitle() {
        return mQRParentActivityTitle;
    }

    @JavascriptInterface
    public String getRootUrl() {
        return mRootUrl;
    }

    @JavascriptInterface
    public String getHtmlShopVersion() {
        return mHtmlShopVersion;
    }

    /** Opens the app screen of a store link (product details, search, wishlist). */
    @JavascriptInterface
    public boolean openLink(String url) {
        Log.d(TAG, "openLink " + url);
        return CommonLaunchUtils.handleDeepLink(mContext, url);
    }

    @JavascriptInterface
    public void showGetConnected() {
        if (mCallback != null) {
            mCallback.showGetConnected();
        }
    }

    @JavascriptInterface
    public boolean isPodcastPlaying(String episodeId) {
        return mCallback != null && mCallback.isPodcastPlaying(episodeId);
    }

    @JavascriptInterface
    public void goBack() {
        if (mCallback != null) {
            mCallback.goBack();
        }
    }

    @JavascriptInterface
    public void switchTab(String tabTitle) {
        if (mCallback != null) {
            mCallback.switchTab(tabTitle);
        }
    }

    @JavascriptInterface
    public void invalidateWebview(int x, int y) {
        if (mCallback != null) {
            mCallback.invalidateWebview(x, y);
        }
    }

    @JavascriptInterface
    public void playPodcast(String playlistJson, String artist, String album, boolean saveStateFlag, boolean playVideo, boolean shuffleMode) {
        if (mCallback != null) {
            mCallback.playPodcast(playlistJson, artist, album, saveStateFlag, playVideo, shuffleMode);
        }
    }

    @JavascriptInterface
    public void showContextualMenu(String ean, int xCoord, int yCoord) {
        if (mCallback != null) {
            mCallback.showContextualMenu(ean, xCoord, yCoord);
        }
    }

    @JavascriptInterface
    public void modifyHeader(boolean overrideHome, String title, String hexColor, boolean hideTools, boolean hideBottomNav) {
        if (mCallback != null) {
            mCallback.modifyHeader(overrideHome, title, hexColor, hideTools, hideBottomNav);
        }
    }

    @JavascriptInterface
    public void showTextOptionsButton(boolean show, String callbackFuncName) {
        if (mCallback != null) {
            mCallback.showTextOptionsButton(show, callbackFuncName);
        }
    }

    @JavascriptInterface
    public void showMenuAsync(String filterJson, int x, int y, int xMax, int yMax, String title, String currentValue, String callback) {
        if (mCallback != null) {
            mCallback.showMenuAsync(filterJson, x, y, xMax, yMax, title, currentValue, callback);
        }
    }

    @JavascriptInterface
    public void showError() {
        if (mCallback != null) {
            mCallback.showError();
        }
    }
}
