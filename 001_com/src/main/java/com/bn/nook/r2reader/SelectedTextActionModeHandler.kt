package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log
import app.model2.HighlightEntity
import navigator.ReaderNavigator

// Highlights the current selection and opens the selection menu when text is selected.
internal suspend fun VisualReaderFragment.handleSelectedTextActionMode(
) {
    val nav = navigator as? ReaderNavigator
    // The selected text is read from this snapshot, taken before the highlight is added.
    val currentLocation = nav?.currentSelection()

    // The navigator is looked up again before highlighting the selection
    val latestNav = navigator as? ReaderNavigator
    if (latestNav != null) {
        latestNav.currentSelection()?.let { location ->
            location.rect()?.let { rect ->
                addHighlightFromRect(rect, HighlightEntity.Style.HIGHLIGHT)
            }
        }
    }

    // --- Get selected text from current location ---
    val selectedText = currentLocation?.locator()?.text()?.selectedText()
    Log.d(VisualReaderFragment.TAG, "onCreateActionMode: selectedText = $selectedText")

    // A null or empty selection leaves the controls and action bar as they are and shows no menu.
    if (!selectedText.isNullOrEmpty()) {
        readerSession.setControlsEnabled(false)

        // The action bar stays visible when the host is not a ReaderActivity.
        val activity = this.activity as? ReaderActivity
        activity?.getSupportActionBar()?.hide()

        showSelectionMenu(selectedText)
    }
}
