/*
 * Passes the current selection's text to the callbacks without clearing it. Returns early when the
 * navigator can't select or nothing is selected.
 */
package com.bn.nook.r2reader

import org.readium.r2.navigator.SelectableNavigator as ReaderNavigator

suspend fun VisualReaderFragment.lookupSuspend(selectionAdapter: VisualReaderFragment.SelectionCallbacks) {
    val nav = navigator as? ReaderNavigator ?: return
    val loc = nav.currentSelection() ?: return
    val alert = loc.locator.text.highlight

    selectionAdapter.onSelectedText(alert)
}
