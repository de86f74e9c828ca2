/*
 * Creates a highlight on the fragment from the list's second entry.
 */
package com.bn.nook.r2reader

internal class OpenSecondEntry(
    private val fragment: VisualReaderFragment, private val list: List<String>) {
    suspend operator fun invoke() {
        // Throws if the list has fewer than two entries.
        VisualReaderFragment.createHighlight(fragment, list[1])
    }
}
