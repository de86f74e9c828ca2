/*
 * Moves the navigator to a saved position: a "locator" entry in the bundle takes priority, else
 * the fragment's initial locator is used.
 */
package com.bn.nook.r2reader

import android.os.Bundle
import sk.i_2

class ReaderLocatorRestorer(
    private val bundle: Bundle?,
    private val fragment: EpubNavigatorFragment,
) : () -> Unit {

    override fun invoke() {
        val locator = bundle?.getParcelable<i_2>("locator")
        if (locator != null) {
            fragment.u(locator)
        } else {
            if (fragment.initialLocator != null) {
                fragment.u(fragment.initialLocator!!)
                val targetLocator = fragment.getTargetLocator()
                // The dialog appears only when a target locator exists and its g().g() differs
                // from the initial locator's.
                if (targetLocator != null &&
                    targetLocator.g().g() != fragment.initialLocator!!.g().g()) {
                    fragment.showLastReadDialogOf()
                }
            }
        }
    }
}
