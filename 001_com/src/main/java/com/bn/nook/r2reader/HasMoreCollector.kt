/*
 * Sends each pdpPrompt value to a HasMoreEmitter, suspending for as long as the flow emits.
 */
package com.bn.nook.r2reader

internal suspend fun ReaderActivity.collectHasMore() {
    viewModel.pdpPrompt.collect(HasMoreEmitter(this))
}
