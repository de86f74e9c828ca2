package com.bn.nook.reader.addons.contentviewer

import android.view.View

class NotesTabHider(private val viewer: AddOnContentViewer) {

    fun hide() {
        // lookupWordsTabBt is nullable and skipped when absent; notesTabBt must be set.
        viewer.lookupWordsTabBt?.setVisibility(View.GONE)
        viewer.notesTabBt.setVisibility(View.GONE)
    }
}
