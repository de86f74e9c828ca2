package com.bn.nook.r2reader

/**
 * Suspends while pageNumber2 emits; each index is handled by LocatorEmitter.
 */
internal suspend fun ReaderActivity.collectLocators() {
    viewModel.pageNumber2.collect(LocatorEmitter(this))
}
