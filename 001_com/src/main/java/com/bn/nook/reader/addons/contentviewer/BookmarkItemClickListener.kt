/*
 * Handles a tap on a bookmark row. It counts the tap for analytics and finds the tapped item in
 * the bookmarks list adapter. When a jump is needed, it sends messages with the item's position
 * and page index, then hides the popup.
 */
package com.bn.nook.reader.addons.contentviewer

class BookmarkItemClickListener(private val viewer: AddOnContentViewer) : android.widget.AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: android.widget.AdapterView<*>?,
        view: android.view.View?,
        position: Int,
        id: Long
    ) {
        com.lorvoro.usage.AnalyticsManager.getInstance().contentConsumedData.incrementBookmarksCount()
        // The tap is counted before this check, so it is counted even when the adapter is missing
        // or is not a BookmarksListAdapter and nothing else happens.
        val adapter = viewer.bookmarksTab.bookmarksListView.adapter as? app.contents.BookmarksListAdapter ?: return
        val item = adapter.getItem(position) ?: return
        val bookState = reader.state.BookState.getInstance()
        // Jumps only in DRP mode or when the bookmark's page is not current.
        if (bookState.isDrp || item.pageIndex != viewer.manager.activity.currentPageNumber) {
            com.bn.nook.cloud.iface.Log.d("AddOnContentViewer", "item.getPosition() = " + item.position)
            com.bn.nook.cloud.iface.Log.d("AddOnContentViewer", "item.getPageIndex() = " + item.pageIndex)
            com.bn.nook.cloud.iface.Log.d("AddOnContentViewer", "item.getPageLabel() = " + item.pageLabel)
            val readPoint = item.position
            viewer.manager.sendMessage(7)
            viewer.manager.activity.sendReaderMessage(11, 0, 0, readPoint)
            viewer.manager.activity.sendReaderMessage(42, item.pageIndex, 0, null)
            viewer.hidePopup()
        }
    }
}
