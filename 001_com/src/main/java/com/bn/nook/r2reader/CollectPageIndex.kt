/*
 * Collects the view model's page-index flow and passes each index to the footer's updatePage with
 * false.
 */
package com.bn.nook.r2reader

class CollectPageIndex(private val fragment: VisualReaderFragment) {

    suspend operator fun invoke() {
        fragment.readerViewModel.pageIndexFlow().collect { index ->
            fragment.footerView?.updatePage(index, false)
        }
    }
}
