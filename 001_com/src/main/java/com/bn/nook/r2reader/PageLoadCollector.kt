/*
 * Opens the locator that resolveLocator gives for each emitted number, passing true to
 * openLocator; a null result opens nothing.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

class PageLoadCollector<T>(private val activity: ReaderActivity) : FlowCollector<T> {
    suspend fun showLoadedPage(page: Int) {
        val locator =  activity.viewModel.resolveLocator(page)
        locator?.let { activity.readerFragment.openLocator(it, true) }
    }

    override suspend fun emit(value: T) = showLoadedPage((value as Number).toInt())
}
