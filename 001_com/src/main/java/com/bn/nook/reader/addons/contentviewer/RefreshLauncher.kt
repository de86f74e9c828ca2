package com.bn.nook.reader.addons.contentviewer

// The tabs are refreshed on the main thread.
internal suspend fun AddOnContentViewer.RefreshLauncher(activity: com.bn.nook.reader.activities.ReaderActivity, waitMs: Int) {
    // The caller suspends until the chosen reloads have finished on Main.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { RefreshActionLambda(activity, waitMs) }
}
