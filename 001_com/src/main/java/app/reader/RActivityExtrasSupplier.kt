/*
 * Yields the producer's extras if present, else the default creation extras of the activity that
 * hosts the fragment.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class RActivityExtrasSupplier(
    private val extrasProducer: (() ->  CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras
    {
        val extras = extrasProducer?.invoke()
        if (extras != null) return extras
        // Needs the fragment to be attached, because requireActivity throws otherwise.
        val activity = fragment.requireActivity()
        val extras2 = activity.defaultViewModelCreationExtras
        return extras2
    }
}
