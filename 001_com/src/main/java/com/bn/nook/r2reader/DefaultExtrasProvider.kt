/*
 * Gives a fragment ViewModel creation extras, using the supplied producer if there is one and
 * otherwise the host activity's default extras.
 */
package com.bn.nook.r2reader

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class DefaultExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // requireActivity throws if the fragment is not attached.
        return extrasProducer?.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
    }
}
