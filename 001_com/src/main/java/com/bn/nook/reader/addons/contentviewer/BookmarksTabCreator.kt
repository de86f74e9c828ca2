/*
 * Builds a new bookmarks tab view using the navbar's context.
 */
package com.bn.nook.reader.addons.contentviewer

internal suspend fun AddOnContentViewer.BookmarksTabCreator() {
    bookmarksTab = com.bn.nook.reader.lib.cnp.ui.CNPBookmarksTabView(cnpNavbar.context)
}
