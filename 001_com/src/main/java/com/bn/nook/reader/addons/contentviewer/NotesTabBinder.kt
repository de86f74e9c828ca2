/*
 * Fills the notes tab and wires its clicks. Tapping a note opens the note editor for the
 * annotation at that position, and the menu button opens a popup.
 */
package com.bn.nook.reader.addons.contentviewer

import com.lorvoro.app.lib.R

internal suspend fun AddOnContentViewer.NotesTabBinder(items: java.util.concurrent.CopyOnWriteArrayList<model.AnnotationItem>?) {
    // A null list leaves the tab contents and hint untouched, but the footer call and both
    // listeners below still run.
    if (items != null) {
        notesTab.setNotes(items, manager.activity.currentPageIndex)
        // An empty list shows the hint and disables clear-all, since there is nothing to clear.
        if (items.size == 0) {
            notesHintTitleTv.setText(R.string.cnp_notes_hint_title)
            notesHintMsgTv.setText(R.string.cnp_notes_hint)
            notesClearAllTv.isEnabled = false
            notesHintLayout.visibility = android.view.View.VISIBLE
        } else {
            notesClearAllTv.isEnabled = true
            notesHintLayout.visibility = android.view.View.GONE
        }
    }
    manager.activity.showFooterAndHideTools()
    notesTab.setOnNoteClickListener { position, isAnnotation ->
        com.bn.nook.reader.util.ReaderHelper.startEditNoteActivity(
            manager.activity,
            reader.state.BookState.getInstance().getEan(),
            reader.state.BookState.getInstance().getBookDna().ordinal,
            manager.activity.bookmarkStore.getAnnotation(position),
            isAnnotation,
            false
        )
    }
    notesTab.setOnMenuClickListener { view, position, isAnnotation -> showMenuPopup(view!!, position, true, isAnnotation) }
}
