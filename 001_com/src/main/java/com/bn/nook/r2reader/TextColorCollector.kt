/*
 * Applies each emitted color int as the book title's text color; emissions do nothing while
 * bookTitle is null.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

internal class TextColorCollector(
    private val activity: NookEpubNavigatorFragment
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val textColor = value
        activity.bookTitle?.setTextColor(textColor)
    }

}
