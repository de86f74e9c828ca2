/*
 * Supplies a ViewModel factory by reading the activity's defaultViewModelProviderFactory again on
 * each invocation.
 */
package com.bn.nook.r2reader

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
