/*
 * Supplies the default ViewModelProvider.Factory of the fragment's activity, and throws if the
 * fragment is detached.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityFactoryProvider(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
