/*
 * Gives CreationExtras from the producer when one is given, falling back to the host activity's
 * default creation extras.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class TActivityExtrasSupplier(
    private val extrasProducer: (() ->  CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras
    {
        val extras2 = extrasProducer?.invoke()
        if (extras2 != null) return extras2
        // Throws if the fragment is not yet attached to an activity.
        val activity = fragment.requireActivity()
        val extras = activity.defaultViewModelCreationExtras
        return extras
    }
}
