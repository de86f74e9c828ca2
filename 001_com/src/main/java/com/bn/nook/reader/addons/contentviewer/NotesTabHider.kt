package com.bn.nook.reader.addons.contentviewer

import android.view.View

class NotesTabHider(private val viewer: AddOnContentViewer) {

    fun hide() {
        // lookupWordsTabButton is nullable and skipped when absent; notesTabBt must be set.
        viewer.lookupWordsTabButton?.setVisibility(View.GONE)
        viewer.notesTabBt.setVisibility(View.GONE)
    }
}
