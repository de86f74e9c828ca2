/*
 * Finds the four tab buttons in the navbar, hides the notes tab for DRP books and shortens the
 * tabs in multi-window mode. It then gives every tab the same click listener and selects the
 * contents tab. Last, it launches each tab's setup and passes the results to setupViewPager.
 */
package com.bn.nook.reader.addons.contentviewer

import android.widget.Button
import com.bn.nook.util.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.lorvoro.app.lib.R.dimen as DimenIds
import com.lorvoro.app.lib.R.id as IdIds
import reader.state.BookState

internal suspend fun AddOnContentViewer.setupTabs() {

    notesTabBt = cnpNavbar.findViewById<Button>(IdIds.cnp_notes_tab_button)
    bookmarksTabBt = cnpNavbar.findViewById<Button>(IdIds.cnp_bookmarks_tab_button)
    contentsTabBt =
        cnpNavbar.findViewById<Button>(IdIds.cnp_contents_tab_button)
    lookupWordsTabButton =
        cnpNavbar.findViewById<Button>(IdIds.cnp_lookupwords_tab_button)

    // Hiding the notes tab changes views, so it runs on the main dispatcher; the remaining setup
    // continues after it returns.
    if (BookState.getInstance().isDrp) {
        withContext(Dispatchers.Main) {
            NotesTabHider(this@setupTabs).hide()
        }
    }

    if (DeviceUtils.isInAndroidMultiWindow(manager.activity)) {
        val tabHeightInSplitScreenMode =
            manager.activity.resources.getDimensionPixelSize(DimenIds.toc_tab_height_in_split_screen_mode) // height for the bookmarks, notes, and other tabs at the top of the table of contents when the activity goes into split screen multi-window mode
        bookmarksTabBt.layoutParams.height = tabHeightInSplitScreenMode
        contentsTabBt.layoutParams.height = tabHeightInSplitScreenMode
        notesTabBt.layoutParams.height = tabHeightInSplitScreenMode
        // Only the lookup-words button is handled as nullable, so the layout may lack it and these
        // calls are then skipped.
        lookupWordsTabButton?.layoutParams?.height = tabHeightInSplitScreenMode
    }
    bookmarksTabBt.setOnClickListener(tabClickListener)
    contentsTabBt.setOnClickListener(tabClickListener)
    // The contents tab starts out selected, although every tab shares the same listener.
    contentsTabBt.isSelected = true
    lookupWordsTabButton?.setOnClickListener(tabClickListener)
    notesTabBt.setOnClickListener(tabClickListener)


    // setupViewPager receives the setups in this order: notes, bookmarks, contents, lookup words.
    val items = listOf(launchNotesTabSetup(), launchBookmarksTabSetup(), launchContentsTabSetup(), launchLookupWordsTabSetup())
    setupViewPager(items)
}
