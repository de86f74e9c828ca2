/*
 * Records the page turn effect for analytics, launches collectors in the calling scope for
 * navigator events and reader view model state, then sets up, observes and awaits the reader
 * fragment.
 */
package com.bn.nook.r2reader

import androidx.core.app.safeLaunch
import com.lorvoro.usage.AnalyticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal suspend fun CoroutineScope.ReaderStartup(fragment: VisualReaderFragment) {
    AnalyticsManager.getInstance().contentConsumedData.mPageTurnEffect = "Slide"
    // Every navigator event, whatever its kind, triggers countPageTurns, and launchIn binds this
    // collection to the scope.
    fragment.navigator.events.onEach { countPageTurns(fragment) }.launchIn(this)
    safeLaunch { collectThumbnails(fragment) }
    safeLaunch { collectBarsVisibility(fragment) }
    safeLaunch { collectFooterVisibility(fragment) }
    safeLaunch { collectPageIndex(fragment) }
    safeLaunch {
        fragment.readerViewModel.fontSizeState.collect(FooterProgressCollector(fragment))
    }
    safeLaunch {
        // Re-applies the current configuration whenever the state emits
        fragment.readerViewModel.fullscreenState.collect {
            fragment.onConfigurationChanged(fragment.resources.configuration)
        }
    }
    // The collectors are launched before setup, so they already exist when setupReader runs.
    fragment.setupReader()
    fragment.observeReader(this)
    fragment.awaitReady(this)
}
