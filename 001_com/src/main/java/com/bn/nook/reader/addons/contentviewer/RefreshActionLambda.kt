package com.bn.nook.reader.addons.contentviewer

internal suspend fun AddOnContentViewer.RefreshActionLambda(activity: com.bn.nook.reader.activities.ReaderActivity, waitMs: Int) {
    if (activity.isBookOpen2) {
        // waitMs selects tabs here, not a delay; values other than 1, 2, 3, 6 and 7 reload
        // nothing.
        when (waitMs) {
            1 -> loadBookmarks()
            2 -> loadNotes()
            3 -> initCNPChapterViews()
            // 6 refreshes every tab
            6 -> {
                loadBookmarks()
                loadNotes()
                initCNPChapterViews()
                loadLookupWords()
            }
            7 -> loadLookupWords()
        }
    } else {
        com.bn.nook.cloud.iface.Log.w("AddOnContentViewer", "doOnRefresh: book is closed")
    }
}
