/*
 * Shows a dictionary lookup in a WebView that runs JavaScript, ignores drag scrolling and, after
 * each page load, injects a pagination script read from string resources. The script reports page
 * counts back through the bridge, and a count above one reveals the read-more button wired in
 * bindViews. If mLookupView is null, none of this WebView setup is applied.
 */
package com.bn.nook.dictionary

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.bn.nook.util.NookUtils

import com.lorvoro.app.lib.R.string as StringIds
import com.lorvoro.app.lib.R.id as ViewIds

class EpdMiniLookupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    MiniLookupView(context, attrs, defStyle) {
    /** The popup of the page view that asked for the lookup. */
    constructor(host: LookupActionInterface) : this(host.context) {
        // Used later by onPageFinished to fetch the pagination script through this host's context.
        actionContext = host
    }

    private lateinit var mInterface: JavascriptPageBridge
    private var readMoreButton: View? = null

    @SuppressLint("ClickableViewAccessibility", "SetJavaScriptEnabled", "JavascriptInterface")
    override fun setupWebView() {
        super.setupWebView()
        mInterface = JavascriptPageBridge()
        val wv = mLookupView
        if (wv != null) {
            wv.settings.javaScriptEnabled = true
            wv.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // Exposes the bridge to page scripts as the global Android object, which is how the
            // injected script reports its pages.
            wv.addJavascriptInterface(mInterface, "Android")
            // consume move events so the content is not scrolled by dragging
            wv.setOnTouchListener { _, event -> event.action == MotionEvent.ACTION_MOVE }
            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // inject the pagination script once the content is loaded
                    val javascript = NookUtils.getResourceString(actionContext?.context, StringIds.webview_text_content_pagination)
                    // Runs on every finished load, so each new lookup gets the script injected
                    // again.
                    wv.loadUrl("javascript:$javascript")
                }
            }
        }
    }

    override fun bindViews() {
        readMoreButton = findViewById(ViewIds.read_more_button)
        readMoreButton?.setOnClickListener {
            showFullDefinition()
        }
    }

    inner class JavascriptPageBridge {
        private var currentPage = 0
        private var totalPages = 0

        @JavascriptInterface
        fun setCurrentPage(pageIndex: Int) {
            currentPage = pageIndex
        }

        /**
         * Bridge methods run on the WebView's JavaScript thread, not the UI thread, hence the post
         * before touching the view. With 1 page the button is left as it was; with 2 or more it
         * becomes visible, and nothing here hides it again.
         */
        @JavascriptInterface
        fun setPage(num: Int) {
            totalPages = num
            if (totalPages > 1) {
                post { readMoreButton?.visibility = View.VISIBLE }
            }
        }
    }
}
