/*
 * Moves the navigator to the location two places before the current one.
 */
package com.bn.nook.r2reader

import coroutines.CoroutineScope

internal class StepBackLocator(
    private val fragment: VisualReaderFragment,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A match at index 5 gives index 3, and no match gives 1 - 2 = -1.
        val currentIndex =
            (fragment.getReaderViewModel().findLocationIndex(fragment.getNavigator().locatorState.value) ?: 1) - 2
        val nextLocation = fragment.getReaderViewModel().getLocationAt(currentIndex)
        // goTo runs only when getLocationAt returns a location for that index.
        if (nextLocation != null) {
            fragment.getNavigator().goTo(nextLocator = nextLocation, animated = true)
        }
    }
}
