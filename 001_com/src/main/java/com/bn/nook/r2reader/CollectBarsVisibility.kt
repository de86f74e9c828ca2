/*
 * Collects the view model's bars-visibility flow and mirrors each value onto the footer and action
 * bar, then reports the change back to the view model.
 */
package com.bn.nook.r2reader

class CollectBarsVisibility(private val fragment: VisualReaderFragment) {

    suspend operator fun invoke() {
        fragment.readerViewModel.barsVisibleFlow().collect { visible ->
            fragment.footerView?.setFooterVisible(visible)
            if (visible) {
                (fragment.activity as? ReaderActivity)?.supportActionBar?.show()
                fragment.readerViewModel.onBarsShown(fragment.activity)
            } else {
                (fragment.activity as? ReaderActivity)?.supportActionBar?.hide()
                fragment.readerViewModel.onBarsHidden(fragment.activity)
            }
        }
    }
}
