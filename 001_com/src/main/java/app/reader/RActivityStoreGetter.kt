/*
 * Returns the ViewModelStore owned by the fragment's host activity on each invoke.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class RActivityStoreGetter(
    private val fragment: Fragment
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
