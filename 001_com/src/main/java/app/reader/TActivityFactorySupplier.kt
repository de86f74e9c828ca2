/*
 * Returns the activity's default ViewModelProvider.Factory, looked up through the fragment on each
 * invoke.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class TActivityFactorySupplier(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
