package com.bn.nook.r2reader

import navigator.AnnotationItem
import navigator.HighlightableNavigator

/**
 * Collect search matches for a given page and navigate to the first match.
 */
suspend fun HighlightableNavigator.createWithMatches(
    pageNumber: Int,
    matchItems: List<AnnotationItem>
) {
    // Page ids are compared as strings, so page 3 matches only a pageId of exactly "3".
    val matches = matchItems.filter { it.pageId() == pageNumber.toString() }

    if (matches.isNotEmpty()) {
        // navigate to first match on this page
        navigateTo(matches[0].locator(), true)
    }

    // show the matches on the navigator under the "search" group
    applyHighlights(matches, "search")
}
