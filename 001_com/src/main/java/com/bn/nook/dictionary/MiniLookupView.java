package com.bn.nook.dictionary;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.DictionaryLookup;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;

/**
 * The small dictionary popup that the reader shows over the page for a selected word: the
 * definition from the default dictionary (or the reason there is none, with links to look the
 * word up on the web), and a button that opens the full definition.
 */
public class MiniLookupView extends LinearLayout {
    /** The host that asked for the lookup; it gives the context to act in. */
    protected LookupActionInterface actionContext;
    protected WebView mLookupView;
    private String mTerm;

    public MiniLookupView(LookupActionInterface host) {
        this(host.getContext(), null, 0);
        actionContext = host;
    }

    public MiniLookupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        mLookupView = new WebView(context);
        addView(mLookupView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Button readMore = new Button(context);
        readMore.setId(R.id.read_more_button);
        readMore.setText(R.string.read_more);
        readMore.setVisibility(View.GONE);
        addView(readMore, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setupWebView();
    }

    /** The views are bound once the subclasses' own fields stand. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bindViews();
    }

    /** The links of the "not found" messages look the word up on the web. */
    protected void setupWebView() {
        mLookupView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ("dictaction://google".equals(url)) {
                    ExternalLookupUtils.googleLookup(getContext(), mTerm);
                } else if ("dictaction://wikipedia".equals(url)) {
                    ExternalLookupUtils.wikipediaLookup(getContext(), mTerm);
                }
                return true;
            }
        });
    }

    protected void bindViews() {
        findViewById(R.id.read_more_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFullDefinition();
            }
        });
    }

    /** Looks the word up in the default dictionary and shows the result. */
    public void performLookup(DictionaryLookup lookup) {
        mTerm = lookup.getTerm();
        NookCoreContext core = NookApplication.getNookCoreContext(getContext());
        String html = LookupHtmlFactory.performLookup(getContext(), core,
                core.getDictionaryLookupStorage().getDefaultDictionary(), lookup);
        mLookupView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        // The e-paper popup shows it itself, once its page script counts more than one page.
        if (!(this instanceof EpdMiniLookupView)) {
            findViewById(R.id.read_more_button).setVisibility(View.VISIBLE);
        }
    }

    /** Opens the full definition screen for the looked-up word. */
    public void showFullDefinition() {
        Intent intent = new Intent();
        intent.setClassName(getContext(), "com.bn.nook.dictionary.LookupFullDefinitionActivity");
        intent.putExtra("extra_lookup_word", mTerm);
        getContext().startActivity(intent);
    }

    public void onResume() {
        mLookupView.onResume();
    }

    public void onPause() {
        mLookupView.onPause();
    }
}
