/*
 * Steps thumbnail generation through the publication's reading order one resource at a time,
 * driven by emitted indexes. An index of -1 is ignored. An index at or past the end releases the
 * web view and reports that index to the view model. Any other index is stored on the fragment as
 * the current index and resource, and that resource's URL is loaded into the thumbnail web view.
 */
package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log
import kotlinx.coroutines.flow.FlowCollector

internal class ThumbnailIndexCollector(
    private val activity: NookEpubNavigatorFragment,
    private val viewModelLazy: Lazy<ReaderViewModel>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val idx = value
        Log.d("NookEpubNavigatorFragment", "generateNextThumbnailIndex index = $idx")
        // An index of -1 returns at once and leaves the fragment's state untouched.
        if (idx == -1) {
            return
        }
        // Past the last resource: thumbnail generation is finished
        if (idx >= activity.publication.readingOrder.size) {
            // The web view is released before the view model is notified.
            activity.releaseWebView()
            viewModelLazy.getViewModel().notifyThumbnailGenerated(idx)
            Log.d("NookEpubNavigatorFragment", "generateNextThumbnailIndex webView destroyed")
            return
        }
        // Example: with 5 resources, index 4 loads the fifth resource, while index 5 takes the
        // finishing branch above.
        activity.currentIndex = idx
        activity.locatorCallback = activity.publication.readingOrder[idx]
        // The property is copied to a local so the null check holds for the calls below.
        val locatorCallback = activity.locatorCallback
        if (locatorCallback != null) {
            val resourceUrl = activity.navigatorViewModel.resourceUrlOf(locatorCallback)
            Log.d(
                "NookEpubNavigatorFragment",
                "load thumbnail webview currentIndex = ${activity.currentIndex}, nextUrl = $resourceUrl"
            )
            // Nothing loads if thumbnailWebView is null, though currentIndex and locatorCallback
            // are still updated.
            activity.thumbnailWebView?.loadUrl(resourceUrl.toString())
        }
    }

}
