/*
 * Returns the host activity's ViewModelStore each time it is invoked.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class UActivityStoreGetter(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
