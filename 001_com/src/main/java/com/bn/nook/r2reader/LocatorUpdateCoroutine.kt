/*
 * Saves a highlight or annotation at the reading position, passing false as the second argument.
 * When the navigator's view model shows two pages for the current orientation, resolveNextPage
 * supplies the position, falling back to the current locator when it returns null.
 */
package com.bn.nook.r2reader

suspend fun LocatorUpdateCoroutine(fragment: VisualReaderFragment, isHighlight: Boolean) {
    val nav = fragment.navigator as? NookEpubNavigatorFragment
    val nvm = nav?.navigatorViewModel
    val locator = if (nvm?.shouldShowTwoPages(fragment.resources.configuration.orientation) == true) {
        fragment.readerViewModel.resolveNextPage(fragment.navigator)
            ?: fragment.navigator.locatorState.value
    } else {
        fragment.navigator.locatorState.value
    }
    if (isHighlight) {
        // The current locator as a JSON string, or null when the navigator is not a
        // NookEpubNavigatorFragment.
        val bookLocator =
            (fragment.navigator as? NookEpubNavigatorFragment)?.locatorState?.value?.toJson()?.toString()
        fragment.readerViewModel.saveHighlight(locator, false, null, bookLocator)
    } else {
        fragment.readerViewModel.saveAnnotation(locator, false)
    }
}
