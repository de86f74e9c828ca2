/*
 * Creates the notes tab view from the navbar's context and stores it on the viewer.
 */
package com.bn.nook.reader.addons.contentviewer

import com.bn.nook.reader.lib.cnp.ui.CNPNotesTabView

class NotesTabCreator(private val viewer: AddOnContentViewer) {

    fun create() {
        viewer.notesTab = CNPNotesTabView(viewer.cnpNavbar.context)
    }
}
