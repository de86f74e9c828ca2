package app.reader

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bn.nook.r2reader.ReaderViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A page of a fixed-layout book in a WebView (the root of [layout]): the reading-order item it
 * shows, the size that the page's viewport declares, and an error shown in its place.
 */
abstract class PageFragment(@LayoutRes layout: Int) : Fragment(layout) {

    /** The size of a page's viewport (its meta tag), with the index of the page that declared it. */
    class ViewportState {
        private val size = MutableStateFlow(Point(0, 0) to -1)

        fun sizeFlow(): Flow<Pair<Point, Int>> = size

        fun report(width: Int, height: Int, page: Int) {
            size.value = Point(width, height) to page
        }
    }

    private val readerViewModel by activityViewModels<ReaderViewModel>()
    private val viewport = ViewportState()

    /** The error the page shows instead of its content, null when it loads. */
    var pendingError: String? = null

    /** The index in the reading order of the page shown. */
    val pageNumber: Int
        get() = readerViewModel.publication.indexOfHref(requireArguments().getString(ARG_HREF) ?: "")

    fun viewportState(): ViewportState = viewport

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as? WebView)?.addJavascriptInterface(object {
            /** The page's viewport meta content, as "width=W, height=H". */
            @JavascriptInterface
            fun processMetaContent(content: String, page: Int) {
                val values = content.split(',').associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
                val width = values["width"]?.toIntOrNull() ?: return
                val height = values["height"]?.toIntOrNull() ?: return
                viewport.report(width, height, page)
            }
        }, "AndroidInterface")
    }

    /** Shows [error] in place of the page. */
    fun reloadPageWithError(error: String) {
        (view as? WebView)?.loadDataWithBaseURL(null, "<html><body><p>$error</p></body></html>", "text/html", "utf-8", null)
    }

    companion object {
        const val ARG_HREF = "href"
    }
}
