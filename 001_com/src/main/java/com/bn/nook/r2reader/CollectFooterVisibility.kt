/*
 * Collects the EPUB navigator's page-visibility flow; while markers are enabled it shows both
 * markers and refreshes them, or hides them and calls c on both popups.
 */
package com.bn.nook.r2reader

import android.view.View

class CollectFooterVisibility(private val fragment: VisualReaderFragment) {

    suspend operator fun invoke() {

        (fragment.navigator as? EpubNavigatorFragment)
            ?.navigatorViewModel
            ?.pageVisibleFlow
            ?.collect { visible ->
                if (!fragment.readerViewModel.areMarkersEnabled()) return@collect
                if (visible) {
                    fragment.binding().leftMarker.visibility = View.VISIBLE
                    fragment.binding().rightMarker.visibility = View.VISIBLE
                    fragment.refreshMarkers()
                } else {
                    // INVISIBLE keeps the markers' layout space, unlike GONE.
                    fragment.binding().leftMarker.visibility = View.INVISIBLE
                    fragment.binding().rightMarker.visibility = View.INVISIBLE
                    fragment.leftPopup?.c()
                    fragment.rightPopup?.c()
                }
            }
    }
}
