/*
 * Runs as a coroutine body that measures the page now shown, then records its word count and the
 * elapsed reading time in the shared BookState instance.
 */
package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log
import kotlinx.coroutines.CoroutineScope
import reader.state.BookState

/**
 * Updates page word count for the current page.
 */
class PageWordCountUpdater(
    private val activity: ReaderActivity,
    private val fragment: EpubNavigatorFragment,
    private val isDone: Boolean,
    private val lazy: Lazy<ReaderViewModel>
): suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val pager = fragment.getCurrentPageFragment()
        // With no current page fragment this is null, and the null view is still passed to the
        // activity.
        val leafView = pager?.L0()
        activity.updateCurrentPageWordCount(leafView)
        val currPageWordCount = BookState.getInstance().getCurrentPageWordCount()
        Log.d("NookEpubNavigatorFragment", "currPageWordCount : $currPageWordCount")
        // The view model is created on first access of lazy.value, and isDone is passed through
        // unchanged.
        BookState.getInstance().recordPageWordCount(
            currPageWordCount, lazy.value.getElapsedTime(), isDone
        )
    }
}
