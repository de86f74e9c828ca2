/*
 * Collects bookmarkFlow, sending each PageLoadTask to the thumbnail collector.
 */
package com.bn.nook.r2reader

class ThumbnailLambda(private val activity: ReaderActivity) : suspend () -> Unit {
    override suspend fun invoke(): Unit = activity.viewModel.bookmarkFlow.collect(ThumbnailCollector(activity))
}
