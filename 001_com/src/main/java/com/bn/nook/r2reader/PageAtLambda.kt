/*
 * Collects pageCountFlow, opening the page at each emitted value.
 */
package com.bn.nook.r2reader

class PageAtLambda(private val activity: ReaderActivity) : suspend () -> Unit {
    override suspend fun invoke(): Unit = activity.viewModel.pageCountFlow.collect(PageAtCollector(activity))
}
