/*
 * Moves the reader to the page at each emitted index, with animation.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

internal class LocatorEmitter(private val activity: ReaderActivity) : FlowCollector<Int> {

    override suspend fun emit(index: Int) = emitLocator(index)

    private suspend fun emitLocator(index: Int) = activity.run {
        val locator = viewModel.getPageAt(index)
        // An index with no page gives null and is ignored, so the current position stays.
        if (locator != null) {
            readerFragment.openLocator(locator, animated = true)
        }
    }
}
