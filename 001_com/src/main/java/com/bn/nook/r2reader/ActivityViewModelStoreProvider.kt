package com.bn.nook.r2reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

// Supplies the ViewModelStore of the activity that hosts the fragment
class ActivityViewModelStoreProvider(private val fragment: Fragment) : () -> ViewModelStore {
    /**
     * requireActivity throws IllegalStateException when the fragment is not attached, so this must
     * run only while attached.
     */
    override fun invoke(): ViewModelStore {
        // Get the ViewModelStore from the activity associated with the fragment.
        return fragment.requireActivity().viewModelStore
    }
}
