/*
 * Fetches bookmark items for the reader activity through ReaderHelper's page-list builder,
 * possibly null.
 */
package com.bn.nook.reader.addons.contentviewer

import com.bn.nook.reader.util.ReaderHelper
import items.BookmarkItem

suspend fun AddOnContentViewer.bookmarksLoadCoroutine(): ArrayList<BookmarkItem>? {
    return ReaderHelper.buildPageList(manager.activity)
}
