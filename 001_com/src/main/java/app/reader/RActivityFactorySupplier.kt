/*
 * Supplies the host activity's default ViewModelProvider.Factory, resolved through the fragment on
 * every call.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class RActivityFactorySupplier(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
