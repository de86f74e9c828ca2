/*
 * Treats each emitted number as one-based, so 5 opens getLocationAt(4); a null locator opens
 * nothing.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

class PageIndexCollector<T>(private val activity: ReaderActivity) : FlowCollector<T> {
    suspend fun showPage(page: Int) {
        val locator = activity.viewModel.getLocationAt(page - 1)
        locator?.let { activity.readerFragment.openLocator(it, true) }
    }

    override suspend fun emit(value: T) = showPage((value as Number).toInt())
}
