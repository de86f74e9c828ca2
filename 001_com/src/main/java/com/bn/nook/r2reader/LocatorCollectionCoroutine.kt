/*
 * Runs as a coroutine body that builds one new LocatorCollector per run and suspends while
 * collecting the fragment's current-locator flow, returning only when that flow ends.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.CoroutineScope
import sk.o_2

/**
 * Collects current locator changes from [fragment] with a [LocatorCollector].
 */
class LocatorCollectionCoroutine(
    private val fragment: EpubNavigatorFragment,
    private val publication: o_2,
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val collector = LocatorCollector(fragment, publication)
        fragment.flowCurrentLocator.collect(collector)
    }
}
