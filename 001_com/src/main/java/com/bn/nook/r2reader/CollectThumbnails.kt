/*
 * Collects the thumbnail-index flow, logging every value and setting the footer's page count from
 * it.
 */
package com.bn.nook.r2reader

import com.bn.nook.cloud.iface.Log

class CollectThumbnails(private val fragment: VisualReaderFragment) {

    suspend operator fun invoke() {
        fragment.readerViewModel.thumbnailIndexFlow().collect { indexGenerated ->
            Log.d(VisualReaderFragment.TAG,"thumbnailIndexGenerated index = ${indexGenerated}")
            // A value of -1 is skipped after logging, so the footer keeps its previous page count.
            if (indexGenerated == -1) return@collect
            fragment.footerView?.setPageCount(indexGenerated)
        }
    }
}
