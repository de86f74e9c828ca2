/*
 * Collects the view model's loadingFlow into a ThemeChangeCollector, suspending for as long as
 * that flow keeps emitting.
 */
package com.bn.nook.r2reader

internal suspend fun ThemeChangeCoroutine(
    viewModelLazy: Lazy<ReaderViewModel>,
    activity: NookEpubNavigatorFragment
) {
    viewModelFrom(viewModelLazy)
        .loadingFlow
        .collect(ThemeChangeCollector(activity))
}
