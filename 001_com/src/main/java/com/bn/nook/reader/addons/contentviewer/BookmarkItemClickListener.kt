package com.bn.nook.reader.addons.contentviewer

class BookmarkItemClickListener(private val viewer: AddOnContentViewer) : android.widget.AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: android.widget.AdapterView<*>?,
        view: android.view.View?,
        position: Int,
        id: Long
    ) {
        // Counted on every tap, even when no jump follows.
        com.lorvoro.usage.AnalyticsManager.getInstance().contentConsumedData.incrementBookmarksCount()
        // Returns quietly if the list holds another adapter type.
        val adapter = viewer.bookmarksTab.bookmarksListView.adapter as? com.bn.nook.reader.lib.cnp.adapters.CNPBookmarksListAdapter ?: return
        val item = adapter.getItem(position)
        val bookState = reader.state.BookState.getInstance()
        // Jumps only in DRP mode or when the bookmark's page is current.
        if (bookState.isDrp || item.pageNo == viewer.manager.activity.currentPageIndex) {
            com.bn.nook.cloud.iface.Log.d("AddOnContentViewer", "item.getReadPoint() = " + item.readPoint)
            com.bn.nook.cloud.iface.Log.d("AddOnContentViewer", "item.getPageNo() = " + item.pageNo)
            com.bn.nook.cloud.iface.Log.d("AddOnContentViewer", "item.getPageString() = " + item.pageString)
            val readPoint = item.readPoint
            viewer.manager.sendMessage(7)
            // Read point goes before page number; then the panel closes.
            viewer.manager.activity.sendReaderMessage(11, 0, 0, readPoint)
            viewer.manager.activity.sendReaderMessage(42, item.pageNo, 0, null)
            viewer.hidePopup()
        }
    }
}
