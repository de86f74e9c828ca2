/*
 * Exposes methods to page JavaScript: one finishes the hosting activity and hides the keyboard,
 * and another reports a fixed prefix string. The constructor tries to build a keyboard helper and
 * keeps null if the helper throws IllegalArgumentException, so closing still works without it.
 */
package com.lorvoro.webviewer;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.viewutils.HideKeyboardHelper;

public class DefaultJavaScriptInterface {

    private AppCompatActivity webViewerActivity;

    private HideKeyboardHelper hideKeyboardHelper;

    public DefaultJavaScriptInterface(WebViewer webviewer, WebView mWebView) {
        this.webViewerActivity = webviewer;
        try {
            hideKeyboardHelper = new HideKeyboardHelper(webviewer, null);
        } catch (IllegalArgumentException e) {
            hideKeyboardHelper = null;
            Log.e(DefaultJavaScriptInterface.class.getSimpleName(), "Error!! Can't create HideKeyboardHelper");
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void closeActivity() {
        // JavascriptInterface methods are called on a WebView background thread, so the finish and
        // keyboard work is posted to the UI thread.
        webViewerActivity.runOnUiThread(new Runnable() {
            public void run() {
                logJsMethod("closeActivity");
                webViewerActivity.finish();
                if (hideKeyboardHelper != null) {
                  hideKeyboardHelper.hideKeyboard();
                }
            }
        });
    }

    protected void logJsMethod(String methodName) {
        logJsMethod(methodName, "");
    }

    /**
     * Logs under the viewer's tag in the form name(args), for example "from js: closeActivity()".
     */
    protected void logJsMethod(String methodName, String args) {
        Log.v(WebViewer.TAG, String.format("from js: %s(%s)", methodName, args));
    }

    @JavascriptInterface
    static public String getPrefix() {
        return "android";
    }
}
