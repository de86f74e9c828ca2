/*
 * Returns the hosting activity's ViewModelStore, so view models obtained through it are scoped to
 * the activity.
 */
package com.bn.nook.r2reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

internal class ReaderStoreSupplier(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
