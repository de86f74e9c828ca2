/*
 * Opens the locator that the view model's pageAt returns for each emitted number; a null locator
 * leaves the reader unchanged.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

class PageAtCollector<T>(private val activity: ReaderActivity) : FlowCollector<T> {
    suspend fun showPageAt(page: Int) {
        val locator =  activity.viewModel.pageAt(page)
        locator?.let { activity.readerFragment.openLocator(it, true) }
    }

    override suspend fun emit(value: T) = showPageAt((value as Number).toInt())
}
