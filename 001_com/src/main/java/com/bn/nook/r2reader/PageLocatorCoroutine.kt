/*
 * Saves a highlight or annotation at the reading position, passing true as the second argument. In
 * two-page mode for the current orientation, findSpineItemAt supplies the position, and the
 * current locator is used when it returns null.
 */
package com.bn.nook.r2reader

suspend fun PageLocatorCoroutine(fragment: VisualReaderFragment, isHighlight: Boolean) {
    // If the cast fails, nvm is null, the check is not true, and the current locator is used.
    val nav = fragment.navigator as? NookEpubNavigatorFragment
    val nvm = nav?.navigatorViewModel

    val locator = if (nvm?.shouldShowTwoPages(fragment.resources.configuration.orientation) == true) {
        fragment.readerViewModel.findSpineItemAt(fragment.navigator)
            ?: fragment.navigator.locatorState.value
    } else {
        fragment.navigator.locatorState.value
    }
    if (isHighlight) {
        val bookLocator =
            (fragment.navigator as? NookEpubNavigatorFragment)?.locatorState?.value?.toJson()?.toString()
        fragment.readerViewModel.saveHighlight(locator, true, null, bookLocator)
    } else {
        fragment.readerViewModel.saveAnnotation(locator, true)
    }
}
