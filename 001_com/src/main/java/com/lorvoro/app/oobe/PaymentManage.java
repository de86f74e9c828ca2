package com.lorvoro.app.oobe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvoro.app.lib.R;

/**
 * The account's payment methods: the cloud's payment page, where the cards on file are listed and
 * removed. The page's address comes from the screen of getUrlRetrieverClass() (a
 * PaymentManageUrlRetriever) and shows in the web view of getWebViewerLayoutId(). The page closes
 * the screen through the "android" object's closeActivity. When no address comes, showErrorDialog()
 * tells it; a cancelled retrieval finishes the screen.
 */
public abstract class PaymentManage extends Activity {

    /** The result extra of the retriever: the address of the payment page. */
    static final String EXTRA_URL = "payment_url";
    private static final int REQUEST_URL = 1;
    /** The retriever's result code when the user cancelled it. */
    private static final int RESULT_USER_CANCELED = 2;

    private WebView mWebView;

    protected abstract int getWebViewerLayoutId();

    protected abstract Class getUrlRetrieverClass();

    protected abstract void showErrorDialog();

    public void closeActivity() {
        finish();
    }

    protected void onInitViews() {
        mWebView = findViewById(R.id.payment_methods_web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(new PageInterface(), "android");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getWebViewerLayoutId());
        onInitViews();
        startActivityForResult(new Intent(this, getUrlRetrieverClass()), REQUEST_URL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_URL) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getStringExtra(EXTRA_URL) != null) {
            mWebView.loadUrl(data.getStringExtra(EXTRA_URL));
        } else if (resultCode == RESULT_USER_CANCELED) {
            finish();
        } else {
            showErrorDialog();
        }
    }

    /** What the payment page calls. */
    private class PageInterface {
        @JavascriptInterface
        public void closeActivity() {
            runOnUiThread(PaymentManage.this::closeActivity);
        }
    }
}
