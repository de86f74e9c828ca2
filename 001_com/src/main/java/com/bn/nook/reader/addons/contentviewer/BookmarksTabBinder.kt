/*
 * Looks up the bookmarks tab's hint and clear-all views and attaches their click handlers. It must
 * run after bookmarksTab is assigned, as BookmarksTabCreator does.
 */
package com.bn.nook.reader.addons.contentviewer

import com.lorvoro.app.lib.R

internal suspend fun AddOnContentViewer.BookmarksTabBinder() {
    bookmarksHintLayout = bookmarksTab.findViewById(R.id.notes_hint)
    bookmarksHintTitleTv = bookmarksTab.findViewById(R.id.notes_hint_title)
    bookmarksHintMsgTv = bookmarksTab.findViewById(R.id.notes_hint_msg)
    bookmarksClearAllTv = bookmarksTab.findViewById(R.id.notes_tab_button_clearall)
    bookmarksClearAllTv.setOnClickListener { _ -> showRemoveAllBookmarksDialog() }
    bookmarksTab.bookmarksListView.onItemClickListener = BookmarkItemClickListener(this)
}
