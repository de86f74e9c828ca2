// Stand-in for the Readium navigator's page fragment: a WebView that loads one resource of the book
// from the navigator's server and starts at the locator it was given.
package org.readium.r2.navigator.pager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.webkit.WebViewClientCompat
import common.ResourceUrl
import navigator.BaseUrlHolder
import navigator.Presentation
import org.readium.r2.navigator.R2BasicWebView
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import publication.Link
import publication.Locator

open class R2EpubPageFragment : Fragment() {

    private var mWebView: R2BasicWebView? = null
    private var mContainerView: FrameLayout? = null

    /** The WebView of the page, null before its view is made. */
    fun webView(): R2BasicWebView? = mWebView

    /** The view around the WebView, which takes the page's padding. */
    fun containerView(): View = mContainerView!!

    val link: Link? get() = arguments?.getParcelable("link")

    val initialLocator: Locator? get() = arguments?.getParcelable("initialLocator")

    /** The navigator that shows this page. */
    val navigator: EpubNavigatorFragment? get() = parentFragment as? EpubNavigatorFragment

    /** The navigator's view model. */
    open fun viewModel(): Presentation = navigator!!.navigatorViewModel

    /** True when the page keeps clear of the display cutout. */
    fun shouldApplyInsetsPadding(): Boolean = navigator?.config?.shouldApplyInsetsPadding ?: true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val container2 = FrameLayout(inflater.context)
        val webView = R2BasicWebView(inflater.context)
        container2.addView(webView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        mContainerView = container2
        mWebView = webView
        val navigator = navigator
        webView.link = link
        webView.server = navigator?.navigatorViewModel?.server
        webView.setListener(navigator?.webViewListener)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClientCompat() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                webView.shouldInterceptRequest(view, request)

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!webView.shouldOverrideUrlLoading(request)) return false
                val href = request.url.toString().removePrefix(BaseUrlHolder.PUBLICATION_URL)
                navigator?.go(href)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                link?.let {
                    webView.listener?.onResourceLoaded(webView, it)
                    webView.listener?.onPageLoaded(webView, it)
                }
            }
        }
        navigator?.applyPreferences(webView)
        link?.let { l -> webView.server?.let { webView.loadUrl(it.urlOf(l)) } }
        initialLocator?.locations?.progression?.let { webView.goToProgression(it) }
        return container2
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updatePadding()
    }

    /** Sets the page's padding; the app's page fragments keep clear of bars and cutouts. */
    open fun updatePadding() {}

    override fun onDestroyView() {
        mWebView = null
        mContainerView = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(url: ResourceUrl, link: Link?, initialLocator: Locator?, positionCount: Int): R2EpubPageFragment =
            R2EpubPageFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("url", url)
                    putParcelable("link", link)
                    putParcelable("initialLocator", initialLocator)
                    putLong("positionCount", positionCount.toLong())
                }
            }
    }
}
