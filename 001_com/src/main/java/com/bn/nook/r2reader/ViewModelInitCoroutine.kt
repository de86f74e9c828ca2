/*
 * Builds a lazily resolved ReaderViewModel from the hosting activity's store, extras and factory,
 * then launches two collectors in the receiver scope: page totals feed thumbnail indexes and
 * fullscreen changes re-apply the configuration.
 */
package com.bn.nook.r2reader

import androidx.core.app.safeLaunch
import androidx.fragment.app.createViewModelLazy
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.ViewModelInitCoroutine(activity: NookEpubNavigatorFragment) {
    val viewModelLazy =
        activity.createViewModelLazy(
            ReaderViewModel::class,
            ViewModelStoreSupplier(activity),
            CreationExtrasSupplier(null, activity),
            ViewModelFactorySupplier(activity)
        )
    safeLaunch {
        viewModelLazy.getViewModel().totalPagesState.collect(ThumbnailIndexCollector(activity, viewModelLazy))
    }
    safeLaunch {
        viewModelLazy.getViewModel().fullscreenState.collect(ConfigChangeCollector(activity))
    }
}

/**
 * Reading value creates or fetches the view model on first access and returns the same instance
 * afterwards.
 */
internal fun Lazy<ReaderViewModel>.getViewModel(): ReaderViewModel = value
