/*
 * Resolves CreationExtras, preferring the producer's result and using the host activity's default
 * creation extras when no producer exists.
 */
package app.reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class UActivityExtrasGetter(
    private val extrasProducer: (() ->  CreationExtras)?,
    private val fragment: Fragment
) : () -> CreationExtras {
    override fun invoke(): CreationExtras
    {
        val extras = extrasProducer?.invoke()
        // A producer's result is typed non-null, so this check fails only when the producer is
        // absent.
        if(extras != null) return extras
        val activity = fragment.requireActivity()
        val extras1 = activity.defaultViewModelCreationExtras
        return extras1
    }
}
