/*
 * Returns the producer's CreationExtras when a producer was given, otherwise the default creation
 * extras of the fragment's activity.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class UActivityExtrasSupplier(
    private val extrasProducer: (() ->  CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras
    {
        val extras = extrasProducer?.invoke()
        if(extras != null) return extras
        // Requires an attached fragment, because requireActivity throws otherwise.
        val activity = fragment.requireActivity()
        val extras1 = activity.defaultViewModelCreationExtras
        return extras1
    }
}
