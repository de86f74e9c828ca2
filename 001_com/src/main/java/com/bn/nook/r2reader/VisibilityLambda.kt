/*
 * Collects readyState, refreshing progress each time it emits true.
 */
package com.bn.nook.r2reader

class VisibilityLambda(private val activity: ReaderActivity) : suspend () -> Unit {
    override suspend fun invoke(): Unit = activity.viewModel.readyState.collect(VisibilityCollector(activity))
}
