/*
 * Refreshes the reader UI's progress display whenever the collected flow emits true; false values
 * do nothing.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

class VisibilityCollector<T>(private val activity: ReaderActivity) : FlowCollector<T> {
    suspend fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            activity.readerUi.getProgress.refresh()
        }
    }

    override suspend fun emit(value: T) = onVisibilityChanged(value as Boolean)
}
