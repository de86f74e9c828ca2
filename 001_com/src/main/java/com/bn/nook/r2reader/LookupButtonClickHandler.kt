/*
 * Looks up the selected text: it reads the selection's highlight text and the page number, opens
 * the lookup on the main thread, then clears the selection.
 */
package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.navigator.SelectableNavigator as ReaderNavigator

suspend fun VisualReaderFragment.processLookupButtonClick() {
    // Returns without a lookup when the navigator cannot select text.
    val nav = navigator as? ReaderNavigator ?: return

    val loc = nav.currentSelection()
    val alert = loc?.locator?.text?.highlight

    // Adds one to the navigator's index to get the page number, so index 4 gives page 5.
    val currPageNum = readerViewModel.indexOf(navigator) + 1
    Log.d(VisualReaderFragment.TAG, "processLookupButtonClick currPageNum = $currPageNum lookupWord = $alert")

    // Run the lookup on the main thread and wait for it
    val coroutineScope = Dispatchers.Main
    withContext(coroutineScope) {
        openLookup(alert, currPageNum)
    }

    nav.clearSelection()
}
