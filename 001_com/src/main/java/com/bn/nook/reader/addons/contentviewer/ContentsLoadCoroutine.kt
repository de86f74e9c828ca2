package com.bn.nook.reader.addons.contentviewer

import com.bn.nook.reader.activities.ReaderActivity
import app.toc.TocEntry
import reader.state.BookState
import java.util.concurrent.CopyOnWriteArrayList

suspend fun AddOnContentViewer.contentsLoadCoroutine(
    bookState: BookState
): CopyOnWriteArrayList<TocEntry> {
    // DRP books read the table of contents through the reader helper; all others use the fallback
    // helper.
    val helper = if (bookState.isDrp) {
        ReaderActivity.getReaderHelper()
    } else {
        ReaderActivity.getFallbackHelper()
    }
    return bookState.getTocInfo(manager.activity, helper)
}
