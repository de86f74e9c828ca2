// Stand-in for the Readium navigator's WebView: it shows one resource of the book, served by the
// navigator's web server, as pages side by side that it scrolls through, and reports the text that
// the page's script says is selected.
package org.readium.r2.navigator

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import navigator.BaseUrlHolder
import org.json.JSONObject
import publication.Link
import publication.Locator

open class R2BasicWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {

    interface Listener {
        /** The resource [link] finished loading in [webView]. */
        fun onResourceLoaded(webView: R2BasicWebView, link: Link) {}

        /** The page of [webView] that shows [link] is ready. */
        fun onPageLoaded(webView: R2BasicWebView, link: Link) {}

        /** The reader moved to another page of the resource. */
        fun onPageChanged(webView: R2BasicWebView, page: Int, totalPages: Int) {}

        /** The reader tried to go past the last (or before the first) page of the resource. */
        fun onPageEnded(end: Boolean) {}

        /** The selection in the page changed. */
        fun onSelectionChanged(webView: R2BasicWebView) {}
    }

    private var mListener: Listener? = null
    val listener: Listener? get() = mListener

    fun setListener(listener: Listener?) {
        mListener = listener
    }

    /** The server of the book's resources. */
    var server: BaseUrlHolder? = null

    /** The resource shown. */
    var link: Link? = null

    /** The pages of the resource, as the page's layout gives them (1 until it reports). */
    var numPages: Int = 1
        private set

    /** The page shown, from 0. */
    var currentItem: Int = 0
        private set

    /** The text of the resource's visible page, as the page's script reports it. */
    private var pageText: String? = null

    /** The current selection, as the page's script reports it. */
    var selection: Selection? = null
        private set

    private var epdMode = false

    init {
        addJavascriptInterface(this, "Android")
    }

    fun setEpdMode(epd: Boolean) {
        epdMode = epd
    }

    /** How far into the resource the shown page is, from 0 to 1. */
    val progression: Double get() = if (numPages <= 1) 0.0 else currentItem.toDouble() / numPages

    fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        currentItem = item.coerceIn(0, maxOf(0, numPages - 1))
        scrollTo(currentItem * width, 0)
        listener?.onPageChanged(this, currentItem, numPages)
    }

    /** Shows the page at [progression] (0 to 1) of the resource. */
    fun goToProgression(progression: Double) {
        setCurrentItem((progression * numPages).toInt(), false)
    }

    /** The next page; past the last one, the listener is told the resource ended. */
    fun scrollRight(animated: Boolean = false) {
        if (currentItem + 1 < numPages) setCurrentItem(currentItem + 1, animated) else listener?.onPageEnded(true)
    }

    /** The previous page; before the first one, the listener is told. */
    fun scrollLeft(animated: Boolean = false) {
        if (currentItem > 0) setCurrentItem(currentItem - 1, animated) else listener?.onPageEnded(false)
    }

    /** The text of the page shown, or null before the page reported it. */
    fun visibleText(): String? = pageText

    fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        server?.shouldInterceptRequest(request)

    /** Links to other resources of the book stay in the navigator. */
    fun shouldOverrideUrlLoading(request: WebResourceRequest): Boolean =
        request.url.toString().startsWith(BaseUrlHolder.PUBLICATION_URL)

    /** The page's script reports the number of pages its columns make. */
    @JavascriptInterface
    fun onPagesLaidOut(pages: Int, visibleText: String?) {
        numPages = maxOf(1, pages)
        pageText = visibleText
        if (currentItem >= numPages) currentItem = numPages - 1
    }

    /**
     * The page's script reports the selected text (JSON with "highlight", "before", "after" and the
     * "progression" in the resource), or null when nothing is selected.
     */
    @JavascriptInterface
    fun onSelectionChanged(json: String?) {
        val link = link
        selection = if (json == null || link == null) null else {
            val o = JSONObject(json)
            link.toLocator()?.let { start ->
                Selection(
                    start.copy(
                        locations = Locator.Locations(progression = o.optDouble("progression", progression), position = start.locations.position),
                        text = Locator.Text(o.optString("before", ""), o.optString("highlight"), o.optString("after", "")),
                    ),
                    RectF(0f, 0f, width.toFloat(), height.toFloat()),
                )
            }
        }
        listener?.onSelectionChanged(this)
    }

    fun clearSelection() {
        selection = null
        evaluateJavascript("window.getSelection().removeAllRanges();", null)
    }
}
