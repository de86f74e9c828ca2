/*
 * Overwrites the activity's progressValue with each value.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollProgressEmitter(private val activity: ReaderActivity) : FlowCollector<Float> {

    override suspend fun emit(value: Float) = emitScrollProgress(value)

    private suspend fun emitScrollProgress(value: Float) = activity.run {
        // Unlike ProgressEmitter, this can lower the stored maximum that ProgressEmitter compares
        // against.
        progressValue = value
    }
}
