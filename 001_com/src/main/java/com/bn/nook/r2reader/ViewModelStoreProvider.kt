/*
 * Supplies the activity's viewModelStore, read again on each invocation, as a no-argument function
 * value.
 */
package com.bn.nook.r2reader

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke() = activity.viewModelStore
}
