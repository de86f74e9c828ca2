/*
 * Wires the notes tab after NotesTabCreator has put a notes tab on the viewer. setup stores the
 * hint views, two buttons and the show checkbox on the viewer and attaches their listeners.
 * Clear-all opens the delete-all-highlights dialog, and show-all starts the all-annotations
 * screen. The checkbox writes the show-notes setting and, unless viewer.showNotesChecked is raised
 * by NotesToggleSync, also sets highlight visibility. Tapping a list row jumps the reader to that
 * annotation and closes the popup, but only when the reader is ready and the annotation belongs to
 * the open book.
 */
package com.bn.nook.reader.addons.contentviewer

import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.usage.AnalyticsManager
import model.AnnotationItem
import com.lorvoro.app.lib.R.id as IdIds
import com.lorvoro.app.lib.R.string as ReaderStringIds
import notes.NotesSettings

class NotesTabSetup(private val viewer: AddOnContentViewer) {

    fun setup() {
        val notesHint = viewer.notesTab.findViewById<LinearLayout>(IdIds.notes_hint)
        viewer.notesHintLayout = notesHint

        val notesHintTitle = viewer.notesTab.findViewById<TextView>(IdIds.notes_hint_title)
        viewer.notesHintTitleTv = notesHintTitle

        val notesHintMsg = viewer.notesTab.findViewById<TextView>(IdIds.notes_hint_msg)
        viewer.notesHintMsgTv = notesHintMsg

        val clearAllView = viewer.notesTab.findViewById<TextView>(IdIds.notes_tab_button_clearall)
        viewer.notesClearAllTv = clearAllView
        viewer.notesClearAllTv.setOnClickListener(View.OnClickListener { viewer.showDeleteAllHighlightsDialog() })

        val showAllView = viewer.notesTab.findViewById<TextView>(IdIds.notes_tab_button_showall)
        viewer.notesShowAllTv = showAllView
        viewer.notesShowAllTv.setOnClickListener(View.OnClickListener { onShowAllAnnotationsClick() })

        val showCb = viewer.notesTab.findViewById<CheckBox>(IdIds.notes_tab_check_show)
        viewer.notesShowToggleCB = showCb
        // A change event fires for both user taps and programmatic setChecked calls, so this path
        // must tell the two apart through viewer.showNotesChecked.
        viewer.notesShowToggleCB.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                onShowToggleChecked(isChecked)
            }
        })
        // The click listener only rewrites the show-notes setting from the current checked state.
        // Highlight visibility is left to the change listener.
        viewer.notesShowToggleCB.setOnClickListener(View.OnClickListener { view -> onShowToggleClick(view) })

        viewer.notesShowToggleCB.setContentDescription(viewer.manager.getReaderActivity().getString(ReaderStringIds.show_in_reader_label))
        viewer.notesTab.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                onNotesItemClick(position)
            }
        })
    }

    private fun onShowAllAnnotationsClick() {
        val intent = Intent("com.bn.nook.reader.action.showallannotations")
        intent.addCategory("android.intent.category.DEFAULT")
        viewer.manager.getReaderActivity().startActivity(intent)
    }

    /**
     * For example, when NotesToggleSync checks the box programmatically, the flag is true. The
     * setting is saved, but highlight visibility stays as it was. A user tap arrives with the flag
     * false, so both the setting and the highlights follow the box.
     */
    private fun onShowToggleChecked(isChecked: Boolean) {
        viewer.manager.getReaderActivity().getNotesSettings().setShowNotes(isChecked)
        if (!viewer.showNotesChecked) {
            viewer.manager.getReaderActivity().getBookmarkStore().setHighlightsVisible(isChecked)
        }
        // The flag is cleared after every change, so it suppresses the highlight update for one
        // event at most.
        viewer.showNotesChecked = false
    }

    private fun onShowToggleClick(view: View) {
        val notesSettings: NotesSettings = viewer.manager.getReaderActivity().getNotesSettings()
        notesSettings.setShowNotes((view as CheckBox).isChecked)
    }

    private fun onNotesItemClick(position: Int) {
        // Taps made before the reader is ready are ignored.
        if (!viewer.manager.getReaderActivity().isReaderReady()) {
            return
        }
        // EPD devices keep their notes in a separate adapter, so the row is read from whichever
        // list is shown.
        val annotationItem: AnnotationItem = if (EpdUtils.isEpdDevice()) {
            viewer.notesTab.notesEpdListAdapter.getNoteItem(position)
        } else {
            viewer.notesTab.notesListView.adapter.getItem(position) as AnnotationItem
        }
        // Rows from another book are ignored, so the jump cannot target a location outside the
        // open book.
        if (annotationItem.getBookId() != viewer.manager.getReaderActivity().getBookId()) {
            return
        }
        AnalyticsManager.getInstance().contentConsumedData.incrementAnnotationsCount()
        viewer.manager.sendMessage(7)
        // The location comes from the bookmark store at the same position index as the tapped row.
        // Message 42 then carries that row's page number.
        viewer.manager.getReaderActivity().sendMessage(
            10, 0, 0,
            viewer.manager.getReaderActivity().getBookmarkStore().getAnnotation(position).getLocation()
        )
        viewer.manager.getReaderActivity().sendMessage(42, annotationItem.getPageNumber(), 0, null)
        viewer.hidePopup()
    }
}
