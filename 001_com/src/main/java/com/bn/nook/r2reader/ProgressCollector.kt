/*
 * Sends each progress value to a ProgressEmitter, suspending for as long as the flow emits.
 */
package com.bn.nook.r2reader

internal suspend fun ReaderActivity.collectProgress() {
    viewModel.progress.collect(ProgressEmitter(this))
}
