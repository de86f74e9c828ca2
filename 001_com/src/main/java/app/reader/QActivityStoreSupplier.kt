/*
 * Returns the host activity's ViewModelStore, so view models created through it are scoped to the
 * activity.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class QActivityStoreSupplier(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
