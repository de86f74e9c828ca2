/*
 * Puts loaded contents entries into the contents tab, seeds any existing scrubber with chapter
 * titles and the current page, then shows the header and hides the tools.
 */
package com.bn.nook.reader.addons.contentviewer

import app.toc.TocEntry
import reader.state.BookState
import java.util.concurrent.CopyOnWriteArrayList

suspend fun AddOnContentViewer.contentsRefreshCoroutine(
    contents: CopyOnWriteArrayList<TocEntry>
) {
    contentsTab.setContents(contents)
    val scrubber = scrubManager.scrubber
    if (scrubber != null) {
        // An unknown current page falls back to page 0.
        val pageNum = BookState.getInstance().currentPageNumber ?: 0
        scrubber.initScrubber(manager.activity, BookState.getInstance().chapterTitles, pageNum)
    }
    manager.activity.showHeaderAndHideTools()
}
