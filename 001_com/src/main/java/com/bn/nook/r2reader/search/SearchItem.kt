/*
 * The three search list row kinds: a match, a load-more row, and a match total.
 */
package com.bn.nook.r2reader.search

import publication.Locator

sealed class SearchItem {
    data class ResultItem(val locator: Locator) : SearchItem()
    object MoreItem : SearchItem()
    data class SummaryItem(val totalMatches: Int) : SearchItem()
}
