/*
 * Returns CreationExtras from the optional producer, or the hosting activity's default creation
 * extras when no producer was passed.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class QActivityExtrasSupplier(
    private val extrasProducer: (() ->  CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras
    {
        val extras = extrasProducer?.invoke()
        if (extras != null) return extras
        // Throws if the fragment has no activity yet.
        val activity = fragment.requireActivity()
        val extras2 = activity.defaultViewModelCreationExtras
        return extras2
    }
}
