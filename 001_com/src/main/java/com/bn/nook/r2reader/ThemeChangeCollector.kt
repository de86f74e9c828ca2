package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

internal class ThemeChangeCollector(
    private val activity: NookEpubNavigatorFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val toggled=value
        // False emissions do nothing; two null positions compare equal, so no dialog is shown.
        if (toggled) {
            // Offer the last-read position only when it differs from the current one
            if (activity.targetLocator?.locations?.position != activity.initialLocator?.locations?.position) {
                activity.showLastReadDialog()
            }
        }
    }

}
