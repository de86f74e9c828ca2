/*
 * On each call, adds one to the shared analytics page-turn counter, then refreshes the fragment's
 * markers.
 */
package com.bn.nook.r2reader

import com.lorvoro.usage.AnalyticsManager
import sk.i_2

class CountPageTurns(private val fragment: VisualReaderFragment) {

    suspend operator fun invoke(locator: i_2) {

        AnalyticsManager.getInstance().contentConsumedData.mPageTurns += 1

        fragment.refreshMarkers()
    }
}
