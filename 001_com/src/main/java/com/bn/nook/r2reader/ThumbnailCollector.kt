package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector
import app.reader.ui.PageLoadTask

class ThumbnailCollector<T>(private val activity: ReaderActivity) : FlowCollector<T> {
    /**
     * With current page 4, tasks for pages up to 5 show now, while page 6 is queued.
     */
    suspend fun enqueueThumbnail(task: PageLoadTask) {
        // Pages up to one past the current page are shown right away, later ones wait in the queue
        if (task.page <= (activity.viewModel.currentPageState.value as Number).toInt() + 1) {
            activity.scrubber?.showThumbnail(task)
        } else {
            activity.viewModel.queueThumbnail(task)
        }
    }

    override suspend fun emit(value: T) = enqueueThumbnail(value as PageLoadTask)
}
