/*
 * Sends each brightness value to a ScrollProgressEmitter, suspending for as long as the flow
 * emits.
 */
package com.bn.nook.r2reader

internal suspend fun ReaderActivity.collectScrollProgress() {
    viewModel.brightness.collect(ScrollProgressEmitter(this))
}
