package com.bn.nook.reader.addons.contentviewer

import com.bn.nook.reader.activities.ReaderActivity
import app.toc.TocEntry
import reader.state.BookState
import java.util.concurrent.CopyOnWriteArrayList

suspend fun AddOnContentViewer.contentsLoadCoroutine(
    bookState: BookState
): CopyOnWriteArrayList<TocEntry> {
    // Only a PDF's page labels come from the engine; a DRP book's contents need none.
    val helper = if (bookState.isDrp) {
        null
    } else {
        ReaderActivity.getReaderEngine()
    }
    return bookState.getTocInfo(manager.activity, helper)
}
