/*
 * Hands out the host activity's default ViewModelProvider.Factory.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class UActivityFactoryGetter(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // Resolved at invoke time, so the fragment must be attached then.
        val activity = fragment.requireActivity()
        val factory1 = activity.defaultViewModelProviderFactory
        return factory1
    }
}
