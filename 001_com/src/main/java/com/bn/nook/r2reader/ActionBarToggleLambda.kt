/*
 * Suspends while collecting the view model's loadingState, toggling home display for each value.
 */
package com.bn.nook.r2reader

class ActionBarToggleLambda(private val activity: ReaderActivity) : suspend () -> Unit {
    override suspend fun invoke(): Unit = activity.viewModel.loadingState.collect(ActionBarToggleCollector(activity))
}
