/*
 * Provides CreationExtras: the producer's result when a producer exists, otherwise the host
 * activity's default creation extras.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class RActivityExtrasGetter(
    private val extrasProducer: (() ->  CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras
    {
        val extras = extrasProducer?.invoke()
        // The producer's return type is non-null, so only a missing producer falls through.
        if (extras != null) return extras
        val activity = fragment.requireActivity()
        val extras2 = activity.defaultViewModelCreationExtras
        return extras2
    }
}
