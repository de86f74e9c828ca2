/*
 * Collects currentPageState, flushing queued thumbnails up to each emitted page value.
 */
package com.bn.nook.r2reader

class ThumbnailFlushLambda(private val activity: ReaderActivity) : suspend () -> Unit {
    override suspend fun invoke(): Unit = activity.viewModel.currentPageState.collect(ThumbnailFlushCollector(activity))
}
