/*
 * Receives callbacks from JavaScript running in a WebView for reader events: pagination changes,
 * settings, initialization, content and page loads, media overlay status, taps, viewport resizes,
 * page turns and internal links. Every method only logs its event name and any argument under TAG,
 * with no other effect.
 */
package com.bn.nook.reader.epub3.interfaces;

import android.webkit.JavascriptInterface;

import com.bn.nook.cloud.iface.Log;

public class EPub3JsInterface {
    public static final String TAG = "EPub3JsInterface";
    /**
     * The annotation exposes each method to page scripts once an instance is registered through
     * addJavascriptInterface; public methods without it stay unreachable from JavaScript.
     */
    @JavascriptInterface
    public void onPaginationChanged(String pages) {
        Log.d(TAG, "onPaginationChanged: " + pages);
    }

    @JavascriptInterface
    public void onSettingsApplied() {
        Log.d(TAG, "onSettingsApplied");
    }

    @JavascriptInterface
    public void onReaderInitialized() {
        Log.d(TAG, "onReaderInitialized");
    }

    @JavascriptInterface
    public void onContentLoaded() {
        Log.d(TAG, "onContentLoaded");
    }

    @JavascriptInterface
    public void onPageLoaded() {
        Log.d(TAG, "onPageLoaded");
    }

    @JavascriptInterface
    public void onMediaOverlayCompleteCurrentPage() {
        Log.d(TAG, "onMediaOverlayCompleteCurrentPage");
    }

    /**
     * The response is logged as the raw string, without parsing.
     */
    @JavascriptInterface
    public void onIsMediaOverlayAvailable(String response) {
        Log.d(TAG, "onIsMediaOverlayAvailable:" + response);
    }

    @JavascriptInterface
    public void onMediaOverlayStatusChanged(String jsonString) {
        // The JSON payload is written to the log unparsed, so its content is never checked here.
        Log.d(TAG, "onMediaOverlayStatusChanged:" + jsonString);
    }

    @JavascriptInterface
    public void onUserDidTap() {
        Log.d(TAG, "onUserDidTap");
    }

    @JavascriptInterface
    public void onViewportDidResize() {
        Log.d(TAG, "onViewportDidResize");
    }

    @JavascriptInterface
    public void onTurnToLeftPage() {
        Log.d(TAG, "onTurnToLeftPage");
    }

    @JavascriptInterface
    public void onTurnToRightPage() {
        Log.d(TAG, "onTurnToRightPage");
    }

    @JavascriptInterface
    public void onProcessInternalLink(String idref) {
        Log.d(TAG, "onProcessInternalLink: idref = " + idref);
    }

}
