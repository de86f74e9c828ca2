/*
 * Returns the hosting activity's default ViewModelProvider.Factory, looked up on every call, so
 * the fragment must already be attached.
 */
package com.bn.nook.r2reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityFactorySupplierTwo(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
