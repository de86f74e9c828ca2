/*
 * Sets the activity's action bar home icon and up arrow together, both on or both off, from each
 * Boolean the collected flow emits.
 */
package com.bn.nook.r2reader

import kotlinx.coroutines.flow.FlowCollector

class ActionBarToggleCollector<T>(private val activity: ReaderActivity) : FlowCollector<T> {
    suspend fun onHomeToggled(showHome: Boolean) {
        if (showHome) {
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } else {
            activity.supportActionBar?.setDisplayShowHomeEnabled(false)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }

    /**
     * A value that is not a Boolean throws ClassCastException here.
     */
    override suspend fun emit(value: T) = onHomeToggled(value as Boolean)
}
