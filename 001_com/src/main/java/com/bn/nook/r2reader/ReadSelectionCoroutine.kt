/*
 * Toggles the view model's loading flag and saves at the current locator. When the flag is set, it
 * is cleared and an annotation is saved; otherwise it is set and a highlight is saved with a text
 * snippet and the locator as JSON.
 */
package com.bn.nook.r2reader

suspend fun ReadSelectionCoroutine(fragment: VisualReaderFragment) {
    if (fragment.readerViewModel.loadingFlag.value) {
        fragment.readerViewModel.setLoading(false)
        fragment.readerViewModel.saveAnnotation(fragment.navigator.locatorState.value, false)
    } else {
        fragment.readerViewModel.setLoading(true)
        val navigator = fragment.navigator as? NookEpubNavigatorFragment
        // Null when the navigator is not a NookEpubNavigatorFragment or any step of the pager
        // chain yields null.
        val textSnippet: String? =
            navigator?.getPager()?.L0()?.c()

        val bookLocator =
            (fragment.navigator as? NookEpubNavigatorFragment)?.locatorState?.value?.toJson()?.toString()
        fragment.readerViewModel.saveHighlight(
            fragment.navigator.locatorState.value,
            false,
            textSnippet,
            bookLocator
        )
    }
}
