/*
 * Presents a looked-up word item as a LookupEntry. Values it does not carry come back as empty
 * strings or zero.
 */
package com.bn.nook.r2reader

import app.provider.LookupEntry
import lookup.LookupWordItem
import app.reader.BookSession

class LocatorAdapter internal constructor(
    private val book: BookSession,
    private val lookupItem: LookupWordItem,
) : LookupEntry {

    override val count: Int
        get() = 0

    override val title: String
        get() = ""

    override val word: String
        get() = lookupItem.lookupWord

    /**
     * Page text that is not a number, such as "xii", gives 0.
     */
    override val pageNumber: Int
        get() = lookupItem.pageNum.toIntOrNull() ?: 0

    override val pronunciation: String
        get() = ""

    override val language: String
        get() = ""

    override val timestamp: Long
        get() = lookupItem.timestamp?.toLongOrNull() ?: 0

    /**
     * The definition carries the book session's identifier.
     */
    override val definition: String
        get() = book.identifier

    override val source: String
        get() = lookupItem.source ?: ""
}
