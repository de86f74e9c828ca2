/*
 * Supplies the ViewModelStore of the fragment's host activity, scoping view models to that
 * activity.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class TActivityStoreSupplier(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
