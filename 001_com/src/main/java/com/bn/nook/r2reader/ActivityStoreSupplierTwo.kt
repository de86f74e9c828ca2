/*
 * Returns the hosting activity's ViewModelStore, so view models obtained through it share the
 * activity's scope and lifetime.
 */
package com.bn.nook.r2reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ActivityStoreSupplierTwo(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
