/*
 * Applies a loaded lookup-word list to its tab. It sets the hint text, product id and words,
 * enables clear-all only when words exist, and shows either the hint or the list and footer.
 */
package com.bn.nook.reader.addons.contentviewer

import android.view.View
import model.LookupWordItem
import com.lorvoro.app.lib.R.string as ReaderStringIds
import reader.state.BookState

suspend fun AddOnContentViewer.lookupWordsRefreshCoroutine(
    words: ArrayList<LookupWordItem>?
) {
    // A null list changes nothing.
    if (words != null) {
        val hasWords = words.isNotEmpty()
        lookupWordsHintTv.setText(ReaderStringIds.cnp_lookupwords_hint)
        lookupWordsClearAllTv.isEnabled = hasWords
        lookupWordsTab.setProductId(BookState.getInstance().productId)
        lookupWordsTab.setWords(words)
        if (hasWords) {
            lookupWordsHintTv.visibility = View.GONE
            // The list and footer layouts are optional; safe calls skip whichever one is absent.
            lookupWordsListLayout?.visibility = View.VISIBLE
            lookupWordsFooterLayout?.visibility = View.VISIBLE
        } else {
            lookupWordsHintTv.visibility = View.VISIBLE
            lookupWordsListLayout?.visibility = View.GONE
            lookupWordsFooterLayout?.visibility = View.GONE
        }
    }
}
