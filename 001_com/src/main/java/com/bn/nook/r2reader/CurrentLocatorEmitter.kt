/*
 * Reacts to each selected page number by storing it as the current page and choosing the
 * activity's layout: a two-page spread, a single page, or reflow.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentLocatorEmitter(private val activity: ReaderActivity) : FlowCollector<Int> {

    override suspend fun emit(pageNumber: Int) = emitCurrentLocator(pageNumber)

    private suspend fun emitCurrentLocator(pageNumber: Int) = activity.run {
        // The locator is looked up before the page is stored, and only the two-page spread uses
        // it.
        val locator = viewModel.getPageAt(pageNumber)
        viewModel.setCurrentPage(pageNumber)
        if (viewModel.isFixedLayout) {
            val epubNavigator = readerFragment.navigator as? EpubNavigatorFragment
            if (epubNavigator != null) {
                // If the navigator view model is missing, the comparison with true is false, so
                // the single-page layout is applied.
                val showTwoPages = epubNavigator.navigatorViewModel?.shouldShowTwoPages(resources.configuration.orientation) == true
                if (showTwoPages) {
                    applyTwoPageSpread(locator)
                } else {
                    applySinglePage()
                }
            } else {
                applySinglePage()
            }
        } else {
            applyReflowLayout()
        }
    }
}
