/*
 * Turns each emitted list of locators into highlight decorations with the default options and
 * forwards them to the wrapped collector.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.Locator

class MappedItemCollector<T>(
    private val collector: FlowCollector<List<Decoration>>,
) : FlowCollector<List<Locator>> {

    override suspend fun emit(value: List<Locator>) {
        collector.emit(
            value.mapIndexed { index, locator ->
                Decoration(
                    id = "$index",
                    locator = locator,
                    style = Decoration.Style.Highlight(ReaderViewModel.Companion.defaultItemOptions)
                )
            }
        )
    }
}
