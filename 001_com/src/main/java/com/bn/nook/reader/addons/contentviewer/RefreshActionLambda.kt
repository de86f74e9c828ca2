package com.bn.nook.reader.addons.contentviewer

internal suspend fun AddOnContentViewer.RefreshActionLambda(activity: com.bn.nook.reader.activities.ReaderActivity, waitMs: Int) {
    if (activity.isBookOpen2) {
        // waitMs selects tabs here, not a delay; values other than 1, 2, 3, 6 and 7 reload
        // nothing. 1 is the notes and 2 the bookmarks, as the screen sends them (its annotation
        // change sends 1, its bookmarks-in-memory step 2).
        when (waitMs) {
            1 -> loadNotes()
            2 -> loadBookmarks()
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
