/*
 * Turns off the reader navigation manager's loading state.
 */
package com.bn.nook.reader.addons.contentviewer

internal suspend fun AddOnContentViewer.LoadingResetAction() {
    manager.readerActivity.navigationManager.setLoading(false)
}
