/*
 * A flow of decorations. Each collect runs a new collection of the source and maps every locator
 * list through MappedItemCollector.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.Locator

class MappedItemFlow(
    private val source: Flow<List<Locator>>,
) : Flow<List<Decoration>> {

    override suspend fun collect(collector: FlowCollector<List<Decoration>>) {
        source.collect(
            MappedItemCollector<List<Locator>>(collector)
        )
    }
}
