package com.bn.nook.r2reader

internal suspend fun TextColorCoroutine(
    viewModelLazy: Lazy<ReaderViewModel>,
    activity: NookEpubNavigatorFragment
) {
    // Suspends as long as accentColor keeps emitting, so launch it separately.
    viewModelFrom(viewModelLazy)
        .accentColor
        .collect(TextColorCollector(activity))
}
