package com.bn.nook.r2reader

import kotlinx.coroutines.CoroutineScope

internal class AnnotationListResetLambda(
    private val viewModel: ReaderViewModel,
) {

    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Re-emit the list so that collectors see the changed entries
        viewModel.annotationsFlow.value.toMutableList().let {
            // The empty list in between makes the next assignment differ from the current value.
            viewModel.annotationsFlow.value = mutableListOf()
            viewModel.annotationsFlow.value = it
        }
    }
}
