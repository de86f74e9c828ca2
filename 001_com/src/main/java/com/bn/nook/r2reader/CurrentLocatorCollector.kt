/*
 * Sends every selectedPage value to a CurrentLocatorEmitter, suspending for as long as the flow
 * emits.
 */
package com.bn.nook.r2reader

internal suspend fun ReaderActivity.collectCurrentLocator() {
    viewModel.selectedPage.collect(CurrentLocatorEmitter(this))
}
