/*
 * Supplies CreationExtras for a view model lookup: the given producer's result when there is one,
 * otherwise the hosting activity's default creation extras.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityExtrasFallbackSupplier(
    private val extrasProducer: (() ->  CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras
    {
        val extras = extrasProducer?.invoke()
        // The producer returns non-null extras, so only a missing producer reaches the fallback.
        if (extras != null) return extras
        val activity = fragment.requireActivity()
        val extras2 = activity.defaultViewModelCreationExtras
        return extras2
    }
}
