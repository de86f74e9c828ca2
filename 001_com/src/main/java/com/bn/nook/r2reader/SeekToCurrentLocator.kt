package com.bn.nook.r2reader

import coroutines.CoroutineScope

internal class SeekToCurrentLocator(
    private val fragment: VisualReaderFragment,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Falls back to index 0 when the current locator has no matching location.
        val currentIndex =
            fragment.getReaderViewModel().findLocationIndex(fragment.getNavigator().locatorState.value) ?: 0
        val nextLocation = fragment.getReaderViewModel().getLocationAt(currentIndex)
        // No navigation happens when no location exists at that index.
        if (nextLocation != null) {
            fragment.getNavigator().goTo(nextLocator = nextLocation, animated = true)
        }
    }
}
