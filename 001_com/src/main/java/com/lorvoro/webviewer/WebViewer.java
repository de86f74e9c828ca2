package com.lorvoro.webviewer;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.views.EmptyStateView;
import com.lorvoro.app.lib.R;
import com.lorvoro.styleutils.NookStyle;

/**
 * The document viewer ("com.lorvoro.action.view_http_doc"): shows the web page of the intent's
 * "uri" (the legal terms, the FAQ) under the intent's "title". The page may close it through
 * window.android.closeActivity(). Also the web viewers' shared state: titlePending tells the shop's
 * next results screen to take the search query of the last store link as its title.
 */
public class WebViewer extends AppCompatActivity {

    public static final String TAG = "WebViewer";

    public static boolean titlePending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        setTitle(getIntent().getStringExtra("title"));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new DocumentFragment(), "document").commitNow();
        }
    }

    /** Loads the document into the activity's web view; a failed load offers to try again. */
    public static class DocumentFragment extends NetworkResolvingWebViewerFragment {

        /** The activity's web view, which the document loads into once it is set up. */
        @Override
        protected WebView getWebView() {
            return getActivity() != null ? (WebView) getActivity().findViewById(R.id.webview) : null;
        }

        @Override
        protected View getProgressViewOrNull() {
            return getActivity() != null ? getActivity().findViewById(R.id.loading_view) : null;
        }

        @Override
        protected void addJavascriptInterface(WebView webView) {
            webView.addJavascriptInterface(new DefaultJavaScriptInterface((WebViewer) getActivity(), webView),
                    DefaultJavaScriptInterface.getPrefix());
        }

        /** A tap gives the page the focus, so that its text fields get the keyboard. */
        @Override
        protected void fixKeyboardBug() {
            getWebView().setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN && !v.hasFocus()) {
                    v.requestFocus();
                }
                return false;
            });
        }

        @Override
        protected void notifyNetworkProblemPossiblyResolved() {
            loadIncomingUrlIfExists();
        }

        @Override
        protected void errorUnexpected() {
            getProgressViewOrNull().setVisibility(View.GONE);
            EmptyStateView error = getActivity().findViewById(R.id.empty_state_view);
            error.setCategory(EmptyStateView.EmptyStateCategory.GENERAL_ERROR);
            error.setVisibility(View.VISIBLE);
            error.findViewById(R.id.button_browse).setOnClickListener(v -> {
                error.setVisibility(View.GONE);
                loadIncomingUrlIfExists();
            });
        }
    }
}
