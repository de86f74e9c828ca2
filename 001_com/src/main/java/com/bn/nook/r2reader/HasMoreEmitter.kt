/*
 * Refreshes the search adapter when the more-results flag changes.
 */
package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log
import kotlinx.coroutines.flow.FlowCollector

internal class HasMoreEmitter(private val activity: ReaderActivity) : FlowCollector<Boolean> {

    override suspend fun emit(hasMore: Boolean) = emitHasMore(hasMore)

    private suspend fun emitHasMore(hasMore: Boolean) = activity.run {
        Log.d("R2ReaderActivity", "hasMore hasMore = $hasMore")
        // Pairs the new flag with the bookmarks value at this moment. SearchResultsEmitter does
        // the reverse, so a change in either flow updates the same list.
        searchView.adapter.setResults(viewModel.bookmarks.value, hasMore)
    }
}
