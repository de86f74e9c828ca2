/*
 * Sets the notes checkbox to the saved show-notes setting. It raises showNotesChecked only when
 * this turns the box on, so that change event skips the highlight update.
 */
package com.bn.nook.reader.addons.contentviewer

class NotesToggleSync(private val viewer: AddOnContentViewer) {

    fun sync() {
        val showNotes = viewer.manager.getReaderActivity().getNotesSettings().isShowNotes()
        viewer.showNotesChecked = showNotes && viewer.notesShowToggleCB.isChecked() != showNotes
        viewer.notesShowToggleCB.setChecked(showNotes)
    }
}
