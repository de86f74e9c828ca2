package com.bn.nook.reader.addons.contentviewer

import android.view.View
import items.BookmarkItem
import com.lorvoro.app.lib.R.string as ReaderStringIds

/**
 * A null list leaves the tab, hint and clear-all untouched, but the options panel and menu
 * listener are still set. Before the book's first page no row is marked as the current page.
 */
suspend fun AddOnContentViewer.bookmarksRefreshCoroutine(
    bookmarks: ArrayList<BookmarkItem>?
) {
    if (bookmarks != null) {
        bookmarksTab.setBookmarks(bookmarks, manager.activity.currentPageIndex ?: -1)
        val hasBookmarks = bookmarks.isNotEmpty()
        // An empty list shows the hint and disables clear-all; any entry hides the hint.
        if (hasBookmarks) {
            bookmarksClearAllTv.isEnabled = true
            bookmarksHintLayout.visibility = View.GONE
        } else {
            bookmarksHintTitleTv.setText(ReaderStringIds.cnp_bookmarks_hint_title)
            bookmarksHintMsgTv.setText(ReaderStringIds.cnp_bookmarks_hint)
            bookmarksClearAllTv.isEnabled = false
            bookmarksHintLayout.visibility = View.VISIBLE
        }
    }
    manager.activity.showOptionsPanel()
    // Attached only when the adapter exists, and reattached on every refresh.
    bookmarksTab.bookmarksListAdapter?.setMenuListener {
            view: View?, position: Int, anchor: Boolean ->
        onBookmarkItemLongClick(view, position, anchor)
    }
}

private fun AddOnContentViewer.onBookmarkItemLongClick(
    view: View?, position: Int, anchor: Boolean
) {
    showMenuPopup(view!!, position, false, anchor)
}
