/*
 * Keeps the highest progress seen and, while a value is below the end, shows the system UI and the
 * menu.
 */
package com.bn.nook.r2reader

import app.reader.ui.showSystemUi
import kotlin.math.max
import kotlinx.coroutines.flow.FlowCollector

internal class ProgressEmitter(private val activity: ReaderActivity) : FlowCollector<Float> {

    override suspend fun emit(value: Float) = emitProgress(value)

    private suspend fun emitProgress(value: Float) = activity.run {
        progressValue = max(progressValue, value)
        // Once the stored maximum passes 1.02, later values below 1 no longer show the UI. With a
        // maximum of 0.6, a value of 0.7 raises it to 0.7 and shows the UI.
        if (value < 1.0f && progressValue <= 1.02f) {
            showSystemUi(this)
            viewModel.setMenuVisible(true)
            refreshReaderState()
        }
    }
}
