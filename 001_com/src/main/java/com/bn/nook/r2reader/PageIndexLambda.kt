/*
 * Collects pageIndexFlow, opening the one-based page each value names.
 */
package com.bn.nook.r2reader

class PageIndexLambda(private val activity: ReaderActivity) : suspend () -> Unit {
    override suspend fun invoke(): Unit = activity.viewModel.pageIndexFlow.collect(PageIndexCollector(activity))
}
