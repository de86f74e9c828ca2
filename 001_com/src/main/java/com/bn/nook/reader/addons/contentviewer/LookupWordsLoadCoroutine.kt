/*
 * Builds the lookup-word list from the activity's bookmark store; the result may be null.
 */
package com.bn.nook.reader.addons.contentviewer

import com.bn.nook.reader.util.ReaderHelper
import model.LookupWordItem

suspend fun AddOnContentViewer.lookupWordsLoadCoroutine(): ArrayList<LookupWordItem>? {
    return ReaderHelper.buildLookupWordList(manager.activity.bookmarkStore)
}
