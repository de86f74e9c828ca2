/*
 * Clears the selection, then reports its text to the callbacks as consumed. Returns silently when
 * the navigator can't select or no text is selected.
 */
package com.bn.nook.r2reader

import org.readium.r2.navigator.SelectableNavigator as ReaderNavigator

suspend fun VisualReaderFragment.lookupResult(selection: VisualReaderFragment.SelectionCallbacks) {
    val nav = navigator as? ReaderNavigator ?: return
    val loc = nav.currentSelection()
    val alert = loc?.locator?.text?.highlight ?: return

    nav.clearSelection()

    selection.onSelectionConsumed(alert)
}
