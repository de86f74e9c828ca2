/*
 * Collects pageCountState, opening the resolved locator for each emitted value.
 */
package com.bn.nook.r2reader

class PageLoadLambda(private val activity: ReaderActivity) : suspend () -> Unit {
    override suspend fun invoke(): Unit = activity.viewModel.pageCountState.collect(PageLoadCollector(activity))
}
