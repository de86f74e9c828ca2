/*
 * Returns the host activity's default ViewModelProvider.Factory.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class RActivityFactoryGetter(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Called on each invoke, so the fragment must be attached at that moment.
        val activity = fragment.requireActivity()
        val factory = activity.defaultViewModelProviderFactory
        return factory
    }
}
