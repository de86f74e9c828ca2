/*
 * Yields the producer's CreationExtras if one was passed, else the default creation extras of the
 * activity hosting the fragment.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityExtrasProvider(
    private val extrasProducer: (() ->  CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras
    {
        val extras = extrasProducer?.invoke()
        if (extras != null) return extras
        // The producer returns non-null extras, so only an absent producer leads here.
        val activity = fragment.requireActivity()
        val extras2 = activity.defaultViewModelCreationExtras
        return extras2
    }
}
