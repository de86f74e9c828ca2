/*
 * Takes queued thumbnail tasks off the head of bookmarks2 one by one, showing each whose page is
 * at or below the emitted index.
 */
package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log
import kotlinx.coroutines.flow.FlowCollector

class ThumbnailFlushCollector<T>(private val activity: ReaderActivity) : FlowCollector<T> {
    suspend fun flushThumbnails(index: Int) {
        Log.d("R2ReaderActivity", "thumbnailIndexGenerated in ReaderActivity: index = $index")
        // An index of -1 leaves the queue untouched.
        if (index != -1) {
            // Show queued thumbnails whose page is not beyond the generated index
            while (!activity.viewModel.bookmarks2.isEmpty()) {
                val head = activity.viewModel.bookmarks2.peek()
                // Stops at the first task beyond the index: with index 4 and heads coming out as
                // pages 3, 6, 2, only 3 is shown.
                if (index < (head?.page ?: 0)) {
                    break
                }
                val nextTask = activity.viewModel.bookmarks2.remove()
                activity.scrubber?.showThumbnail(nextTask)
            }
        }
    }

    override suspend fun emit(value: T) = flushThumbnails((value as Number).toInt())
}
