/*
 * For every emitted value, which is itself ignored, re-applies the fragment's current resource
 * configuration through its onConfigurationChanged.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

internal class ConfigChangeCollector(
    private val activity: NookEpubNavigatorFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val newConfig = activity.resources.configuration
        activity.onConfigurationChanged(newConfig)
    }

}
