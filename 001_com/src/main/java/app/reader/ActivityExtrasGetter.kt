/*
 * Resolves CreationExtras from the optional producer, falling back to the hosting activity's
 * default extras when no producer is given.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityExtrasGetter(
    private val extrasProducer: (() ->  CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras
    {
        val extras2 = extrasProducer?.invoke()
        if (extras2 != null) return extras2
        // Throws if the fragment is not attached yet.
        val activity = fragment.requireActivity()
        val extras = activity.defaultViewModelCreationExtras
        return extras
    }
}
