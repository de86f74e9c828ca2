/*
 * Supplies the default ViewModelProvider.Factory of the fragment's host activity, looked up on
 * each call.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class QActivityFactorySupplier(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
