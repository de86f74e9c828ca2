/*
 * Starts up to four independent collections in the given scope: left and right flag updates,
 * scrub-bar positioning from the EPUB navigator's draw rectangles, and overlay visibility. invoke
 * returns once they are launched, not when they finish.
 */
package com.bn.nook.r2reader

import android.view.View
import jf.CoroutineScope
import mf.launchIn
import mf.onEach

class ObserveReaderState(
    private val fragment: VisualReaderFragment,
    private val scope: CoroutineScope
) {
    suspend operator fun invoke() {
        fragment.readerViewModel.leftFlagFlow()
            .onEach(LeftFlagUpdate(fragment))
            .launchIn(scope)

        fragment.readerViewModel.rightFlagFlow()
            .onEach(RightFlagUpdate(fragment))
            .launchIn(scope)

        (fragment.navigator as? EpubNavigatorFragment)
            ?.navigatorViewModel
            ?.drawRectFlow
            ?.let { flow -> flow.onEach(ScrubBarPositioner(fragment)) }
            ?.also { positionedFlow ->
                positionedFlow.launchIn(scope)
            }

        fragment.readerViewModel.overlayVisibleFlow()
            .onEach { visible ->
                if (visible) {
                    fragment.binding().overlay.visibility = View.VISIBLE
                } else {
                    fragment.binding().overlay.visibility = View.INVISIBLE
                }
            }
            .launchIn(scope)
    }
}
