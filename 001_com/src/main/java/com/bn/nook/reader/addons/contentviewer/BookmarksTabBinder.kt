package com.bn.nook.reader.addons.contentviewer

internal suspend fun AddOnContentViewer.BookmarksTabBinder() {
    // The bookmarks tab reuses the notes hint and clear-all view ids for its own fields.
    bookmarksHintLayout = bookmarksTab.findViewById(res.IdIds.notes_hint)
    bookmarksHintTitleTv = bookmarksTab.findViewById(res.IdIds.notes_hint_title)
    bookmarksHintMsgTv = bookmarksTab.findViewById(res.IdIds.notes_hint_msg)
    bookmarksClearAllTv = bookmarksTab.findViewById(res.IdIds.notes_tab_button_clearall)
    bookmarksClearAllTv.setOnClickListener { _ -> clearAllBookmarks() }
    bookmarksTab.bookmarksListView.onItemClickListener = BookmarkItemClickListener(this)
}
