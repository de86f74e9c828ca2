/*
 * Wires the lookup-words tab of the content viewer. setup finds the tab's hint, list, recycler
 * view and two buttons, stores each on the viewer so other viewer code can reach them, and then
 * attaches listeners. Clear-all opens the viewer's remove-all dialog, and show-all starts the
 * lookup history screen through an intent. Selecting a word jumps the reader to it through the
 * footer controller, and deleting a word removes it from dictionary history storage. setup needs
 * viewer.lookupWordsTab to exist already, because every lookup goes through it.
 */
package com.bn.nook.reader.addons.contentviewer

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.bn.nook.reader.lib.cnp.ui.CNPLookupWordsTabView
import com.bn.nook.reader.lib.util.ReaderApplication
import com.bn.nook.reader.ui.ReaderMainView as FooterController
import model.LookupWordItem
import com.lorvoro.app.lib.R.id as IdIds
import reader.state.BookState

class LookupWordsTabSetup(private val viewer: AddOnContentViewer) {

    /**
     * Each view is assigned to its viewer field before a listener is set through that field, so
     * the viewer's reference and the wired view are the same object.
     */
    fun setup() {
        val lookupWordsTab: CNPLookupWordsTabView = viewer.lookupWordsTab
        val lookupWordsHint = lookupWordsTab.findViewById<TextView>(IdIds.cnp_lookupwords_hint)
        viewer.lookupWordsHintTv = lookupWordsHint

        val lookupWordsList = viewer.lookupWordsTab.lookupWordsListView
        viewer.lookupWordsListLayout = lookupWordsList

        val searchHistoryRecyclerView = viewer.lookupWordsTab.lookupWordsEpdRecyclerView
        viewer.lookupWordsEpdRecyclerView = searchHistoryRecyclerView

        val clearAllView = viewer.lookupWordsTab.findViewById<TextView>(IdIds.lookupwords_tab_button_clearall)
        viewer.lookupWordsClearAllTv = clearAllView
        viewer.lookupWordsClearAllTv.setOnClickListener(View.OnClickListener { viewer.showRemoveAllLookupsDialog() })

        val lookupHistoryView = viewer.lookupWordsTab.findViewById<TextView>(IdIds.lookupwords_tab_button_showall)
        viewer.lookupWordsShowAllTv = lookupHistoryView
        viewer.lookupWordsShowAllTv.setOnClickListener(View.OnClickListener { onLookupHistoryClick() })

        viewer.lookupWordsTab.setOnLookupWordSelectedListener { lookupWordItem -> onLookupWordSelected(lookupWordItem) }
        viewer.lookupWordsTab.setOnLookupWordDeleteListener { lookupWordItem -> onLookupWordDeleted(lookupWordItem) }
    }

    private fun onLookupHistoryClick() {
        // The intent resolves on this action plus the DEFAULT category; if no activity matches,
        // startActivity throws ActivityNotFoundException.
        val intent = Intent("com.bn.nook.reader.action.lookuphistory")
        intent.addCategory("android.intent.category.DEFAULT")
        viewer.manager.getReaderActivity().startActivity(intent)
    }

    private fun onLookupWordSelected(lookupWordItem: LookupWordItem) {
        // The footer controller is fetched from the reader activity on every selection instead of
        // being cached here.
        val footerController: FooterController = viewer.manager.getReaderActivity().getFooterController()
        val word = lookupWordItem.word
        val pageNum = lookupWordItem.pageNum
        // The page number stored on the item is converted to Int, so the jump gets both the word
        // and the page where it was looked up.
        footerController.jumpToWord(word, pageNum.toInt())
    }

    private fun onLookupWordDeleted(lookupWordItem: LookupWordItem) {
        // The store keeps the word trimmed, and the deletion applies to the book BookState reports
        // as current.
        ReaderApplication.getCoreContext().getDictionaryHistoryStorage()
            .deleteWord(BookState.getInstance().getEan(), lookupWordItem.word)
    }
}
