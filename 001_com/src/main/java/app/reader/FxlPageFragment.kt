/*
 * Shows one fixed-layout page in a web view and watches its load. reloadPages resolves this page's
 * reading-order link against the publication base URL, installs a fresh FxlWebViewClient and loads
 * the URL; a pending error goes to reloadPageWithError instead. Each page start arms a 25-second
 * timeout that onPageFinished cancels; if it fires, a "cannot open book" dialog appears and
 * dismissing it finishes the activity. A finished page with a short web view gets its viewport
 * meta tag read again after half a second, and a viewport size reported for this page triggers
 * another reload.
 */
package app.reader

import com.lorvoro.app.lib.R
import com.lorvoro.app.lib.R.string as ReaderStrings
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.safeLaunch
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.webkit.WebViewClientCompat
import com.bn.nook.cloud.iface.Log
import com.bn.nook.r2reader.ReaderViewModel
import com.lorvoro.app.CustomDialogFragment
import kotlinx.coroutines.launch
import org.readium.r2.navigator.R2BasicWebView

internal class FxlPageFragment : PageFragment(
    R.layout.fxl_page_fragment,
) {

    private val viewModel by activityViewModels<ReaderViewModel>()

    /**
     * Casts the fragment's root view, so it is usable only while the view exists; requireView
     * throws outside that window.
     */
    private val webView get() = requireView() as R2BasicWebView?

    private val viewportSize: Point = Point(0, 0)

    /**
     * Created on the first short-page finish and reused, so a later finish replaces the pending
     * meta-tag read rather than adding another.
     */
    private var retryHandler: Handler? = null
    private var loadHandler: Handler? = null
    /**
     * 25 * 1000 = 25000 ms, how long a started page may go without finishing before the error
     * dialog.
     */
    private val loadDelay: Long= 25L * 1000

    /**
     * Built per load with the link being loaded, so listener callbacks name the right resource.
     */
    private inner class FxlWebViewClient(
        private val webView: R2BasicWebView,
        private val link: publication.Link?,
    ) : WebViewClientCompat() {

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // Delegates resource requests to the R2BasicWebView; a null return lets the WebView
            // load the request itself.
            return webView?.shouldInterceptRequest(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return webView?.shouldOverrideUrlLoading(request) == true
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d("NookR2FXLPageFragment", "onPageStarted: currentTime = " + System.currentTimeMillis() + ": " + Integer.toHexString(this@FxlPageFragment.hashCode()))

            // 开启一个异步的Loading页面加载超时检查问题
            if (loadHandler == null) {
                loadHandler = Handler(Looper.getMainLooper())
            } else {
                // A second start before any finish cancels the earlier timeout, so only the latest
                // load is timed.
                loadHandler?.removeCallbacksAndMessages(null)
            }
            // Example: a start at t=0 with no finish by t=25000 ms calls showLoadError with this
            // url.
            loadHandler?.postDelayed({ showLoadError(url) }, loadDelay)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d("NookR2FXLPageFragment", "onPageFinished: currentTime = " + System.currentTimeMillis() + ": " + Integer.toHexString(this@FxlPageFragment.hashCode()))

            //移除Loading页面超时检查线程
            loadHandler?.removeCallbacksAndMessages(null)
            // Nulled so the next page start creates a fresh timeout handler.
            loadHandler = null

            if (link != null) {
                webView.listener?.onResourceLoaded(webView, link)
                webView.listener?.onPageLoaded(webView, link)
            }
            // The page has no usable height yet: read its viewport meta tag again shortly.
            if (pendingError == null && webView.height <= 100) {
                // Example: a page finishing with height 80 gets a meta-tag read 500 ms later; one
                // with height 600 does not.
                if (retryHandler == null) {
                    // Initialize Handler if not already done
                    retryHandler = Handler(Looper.getMainLooper())
                } else {
                    retryHandler?.removeCallbacksAndMessages(null)
                }
                retryHandler?.postDelayed({
                    val readerViewModel by activityViewModels<ReaderViewModel>()
                    // The fragment may have been removed during the delay, and the view model
                    // lookup needs an attached activity, so the read is dropped.
                    if (!isAdded) {
                        return@postDelayed
                    }
                    // Hands the meta tag's content and this page's reading-order index to
                    // AndroidInterface.processMetaContent; a page without a viewport meta tag does
                    // nothing.
                    webView.evaluateJavascript(
                        "javascript:var metaTag = document.querySelector('meta[name=\"viewport\"]');if (metaTag) { AndroidInterface.processMetaContent(metaTag.content, "
                                + readerViewModel.findPageIndex(pageNumber) + "); }",
                        null
                    )
                }, 500)
            } else if (pendingError != null) {
                reloadPages()
            }
        }

        private fun showLoadError(url: String?) {
            Log.d("NookR2FXLPageFragment", "Loading page error: Failed to loading url: $url: " + Integer.toHexString(this@FxlPageFragment.hashCode()))

            // With no activity attached the error is only logged.
            val activity = activity
            if (activity != null) {
                // Dismissing this dialog finishes the whole activity, not just this page.
                CustomDialogFragment.showFunctionDialog(activity.supportFragmentManager,
                    "error") {
                    AlertDialog.Builder(activity)
                        .setMessage(ReaderStrings.error_cannot_open_book)
                        .create()
                }.setOnDismissListener { activity.finish() }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view=super.onCreateView(inflater,container,savedInstanceState)
        // Reload the page once the viewport reports a size for this page.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED and restarts when it returns
            // there.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val readerViewModel by activityViewModels<ReaderViewModel>()
                safeLaunch {
                    viewportState()
                            .sizeFlow()
                            .collect { sizeAndChapter ->
                                if (pendingError == null &&
                                        sizeAndChapter.first.x > 0 &&
                                        sizeAndChapter.first.y > 0 &&
                                        sizeAndChapter.second == readerViewModel.findPageIndex(pageNumber)) {
                                    // Kept only when both dimensions are positive and the size
                                    // belongs to this page's index, so sizes for other pages never
                                    // reload this one.
                                    viewportSize.x = sizeAndChapter.first.x
                                    viewportSize.y = sizeAndChapter.first.y
                                    reloadPages()
                                }
                            }
                }
            }
        }

        return view
    }

    /** The pager settled on this page: it loads now if it has not yet. */
    fun onPageSettled() {
        // A null url means nothing has been loaded yet, so pages already loaded are not reloaded
        // on settling.
        if (webView?.url == null) reloadPages()
    }

    companion object {
        /** A page showing the left and right resources (link and URL) of a spread; one may be missing. */
        fun newInstance(left: Pair<publication.Link, common.ResourceUrl>?, right: Pair<publication.Link, common.ResourceUrl>?): FxlPageFragment =
            FxlPageFragment().apply {
                // Only one href is stored: left's, or right's when left is null; the ResourceUrl
                // parts are not kept.
                arguments = Bundle().apply { putString(ARG_HREF, (left ?: right)?.first?.href) }
            }
    }

    private fun reloadPages() {
        // A pending error takes precedence and the normal page is not loaded.
        pendingError?.let {
            reloadPageWithError(it)
            return
        }

        // With no link for this page number nothing is loaded.
        viewModel.findReadingOrderItem(pageNumber).link?.let {
            var path = viewModel.baseUrl.resolve(it.href).toString()
            if (path.startsWith("file:///android_asset/")) {
                path = path.replace("%20", "%2520")
            }
            Log.d("NookR2FXLPageFragment", "reloadPages: currentTime = " + System.currentTimeMillis() + ": " + Integer.toHexString(hashCode()))
            Log.d("NookR2FXLPageFragment", "reloadPages: LoadPages. path=${path}: ${Integer.toHexString(hashCode())}")
            // With no view nothing loads; otherwise the new client carries this link into
            // onPageFinished.
            webView?.let { view ->
                view.webViewClient = FxlWebViewClient(view, it)
                view.loadUrl(path)
            }
        }
        Log.d("NookR2FXLPageFragment", "reloadPages: currentTime = " + System.currentTimeMillis() + ": " + Integer.toHexString(hashCode()))
    }
}
