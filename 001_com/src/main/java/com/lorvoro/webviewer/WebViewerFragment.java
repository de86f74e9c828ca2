/*
 * Provides a base fragment that finds the activity's WebView, configures it, loads the URI from
 * the intent extra "uri", and reports outcomes to subclass hooks. A page start queues a 30 s
 * timeout message. Finishing removes it and shows the page, unless an error arrived first, in
 * which case only the error flag is cleared. Errors go to onLoadFailed and timeouts to
 * onLoadTimedout, while resume, pause and destroy are forwarded to the WebView.
 */
package com.lorvoro.webviewer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;

public abstract class WebViewerFragment extends Fragment {
  protected static final String TAG = com.lorvoro.webviewer.WebViewer.class.getSimpleName();

  private WebView mWebView;
  private Handler handler;
  /**
   * onReceivedError sets this flag and the next onPageFinished clears it, so a failed load does
   * not make the page visible.
   */
  private boolean receivedErrorNotCleared;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The WebView is looked up in the activity's layout, so the activity's content must already be
    // set.
    mWebView = (WebView) getActivity().findViewById(R.id.webview);

    // The clients and the bridge are installed before the first load, and subclasses are told the
    // UI is ready only after loading has started.
    setupWebview();

    loadIncomingUrlIfExists();

    onUiInitialized();

    fixKeyboardBug();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getWebView() != null) {
      getWebView().onResume();
      // resumeTimers and pauseTimers act on all WebViews in the process, not just this one.
      getWebView().resumeTimers();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (getWebView() != null) {
      getWebView().onPause();
      getWebView().pauseTimers();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (getWebView() != null) {
      getWebView().destroy();
    }

    NookApplication.watchMemoryLeaks(this);
  }

  protected void addWebChromeClient(WebView webView) {
    webView.setWebChromeClient(new DefaultWebChromeClient(getActivity()));
  }

  protected void loadUrl(String url) {
    // WebViewer deals with javascript URIs sometimes and sometimes with normal URL's.
    // ensure logging on both code paths
    if (!TextUtils.isEmpty(url)) {
      // Any string starting with "javascript" is treated as a script call and does not show the
      // loading state.
      if (url.startsWith("javascript")) {
        Log.d(TAG, String.format("loadUrl() invoking javascript '%s'", url));
      } else {
        showLoadingState();
        Log.d(TAG, String.format("loadUrl() '%s'", url));
      }
    } else {
      Log.d(TAG, "loadUrl() no url");
    }
    // The WebView is called even for a null or empty url; only the log differs.
    getWebView().loadUrl(url);
  }

  protected void loadIncomingUrlIfExists() {
    if (hasIncomingIntentContainsDataString()) {
      loadUrl(getIncomingIntentContainsDataString());
    }
  }

  protected boolean hasIncomingIntentContainsDataString() {
    return getActivity().getIntent().getStringExtra("uri") != null;
  }

  protected String getIncomingIntentContainsDataString() {
    return getActivity().getIntent().getStringExtra("uri");
  }

  /**
   * By default the web view is not hidden while loading but is shown once loading finishes;
   * subclasses override either hook to change this.
   */
  protected boolean automaticallySetWebViewInvisible() {
    return false;
  }

  protected boolean automaticallySetWebViewVisible() {
    return true;
  }

  protected void notifyAttemptingToResolveNetworkProblem() {
    showLoadingState();
  }

  protected void onLoadStart() {
  }

  protected void onUiInitialized() {
    // default empty
  }

  protected WebView getWebView() {
    return mWebView;
  }

  protected void onShowWebState(String url) {
    // default empty
  }

  protected abstract View getProgressViewOrNull();

  protected abstract void onLoadTimedout();

  protected abstract void onLoadFailed(int errorCode, String description, String failingUrl);

  protected abstract void addJavascriptInterface(WebView webView);

  protected boolean shouldOverrideUrlLoading(String url) {
    return false;
  }

  protected abstract void fixKeyboardBug();

  /**
   * Called when loading is complete: shows the web view and hides the progress view.
   */
  private void showWebState(String url) {
    if (automaticallySetWebViewVisible() && getWebView() != null) {
      getWebView().setVisibility(View.VISIBLE);
    }
    View progressView = getProgressViewOrNull();
    if (progressView != null) {
      progressView.setVisibility(View.GONE);
    }

    onShowWebState(url);
  }

  private void showLoadingState() {
    if (automaticallySetWebViewInvisible()) {
      getWebView().setVisibility(View.GONE);
    }
    View progressView = getProgressViewOrNull();
    if (progressView != null) {
      progressView.setVisibility(View.VISIBLE);
    }
  }

  private void setupWebview() {
    // Message code 0 is the load timeout, and only it triggers onLoadTimedout.
    handler = new Handler() {
      public void handleMessage(Message msg) {
        if (msg.what == 0) {
          onLoadTimedout();
        }
      }
    };

    WebView webView = getWebView();
    webView.setWebViewClient(new MyWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAppCacheEnabled(false);
    // With the app cache off and LOAD_NO_CACHE, each load goes to the network instead of a cache.
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    // Appliance mode uses a wide viewport and turns off the horizontal scrollbar.
    if (EpdUtils.isApplianceMode()) {
      webView.getSettings().setUseWideViewPort(true);
      webView.setHorizontalScrollBarEnabled(false);
    }

    addWebChromeClient(webView);

    addJavascriptInterface(webView);
  }

  private class MyWebViewClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Each page start queues another timeout and only onPageFinished removes them, so a page
      // that does not finish within 30 s leads to onLoadTimedout.
      Log.d(TAG, "onPageStarted: " + url);
      // setup a load timeout
      handler.sendEmptyMessageDelayed(0, 30 * 1000);

      onLoadStart();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      Log.d(TAG, String.format("onPageFinished() url=%s", url));

      // Removes every queued timeout, including those from earlier starts such as redirects.
      handler.removeMessages(0);

      // Example: start, then error, then finish: the error hook has run, finish only clears the
      // flag, and the page is not shown. A later clean load shows it.
      if (receivedErrorNotCleared) {
        receivedErrorNotCleared = false;
      } else if (getActivity() != null && !getActivity().isFinishing()) {
        showWebState(url);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
      Log.e(TAG,
          String.format("onReceivedError() errorCode=%s description=%s failingUrl=%s", errorCode, description, failingUrl));

      // don't let onPageFinished show the web view
      receivedErrorNotCleared = true;

      onLoadFailed(errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
      Log.d(TAG, String.format("shouldOverrideKeyEvent() event=%s", event));
      return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Delegates to the fragment's overridable hook; the default of false lets the WebView load
      // the URL itself.
      return WebViewerFragment.this.shouldOverrideUrlLoading(url);
    }

  }
}
