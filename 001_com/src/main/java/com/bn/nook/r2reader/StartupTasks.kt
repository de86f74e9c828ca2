/*
 * Hands a ReaderActivity to thirteen tasks inside the receiver scope, each in its own safeLaunch
 * call: two are methods on the activity, eleven take it as an argument.
 */
package com.bn.nook.r2reader

import androidx.core.app.safeLaunch

import jf.CoroutineScope

// Starts each of the reader's collectors in its own coroutine.
internal suspend fun CoroutineScope.startupTasks(activity: ReaderActivity) {
    safeLaunch { activity.collectLocators() }

    safeLaunch { activity.collectCurrentLocator() }
    // From here on, every task receives the activity as an argument instead of being its method.
    safeLaunch { PageIndexLambda(activity) }
    safeLaunch { PageLoadLambda(activity) }
    safeLaunch { PageAtLambda(activity) }

    safeLaunch { ActionBarToggleLambda(activity) }
    safeLaunch { VisibilityLambda(activity) }
    safeLaunch { ThumbnailLambda(activity) }

    safeLaunch { ThumbnailFlushLambda(activity) }

    safeLaunch { ProgressCollector(activity) }
    safeLaunch { ScrollProgressCollector(activity) }
    safeLaunch { SearchResultsCollector(activity) }
    safeLaunch { HasMoreCollector(activity) }
}
