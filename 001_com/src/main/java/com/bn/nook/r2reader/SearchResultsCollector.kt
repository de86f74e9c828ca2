/*
 * Sends each bookmarks list to a SearchResultsEmitter, suspending for as long as the flow emits.
 */
package com.bn.nook.r2reader

internal suspend fun ReaderActivity.collectSearchResults() {
    viewModel.bookmarks.collect(SearchResultsEmitter(this))
}
