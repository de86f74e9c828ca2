/*
 * Installs a tap detector on a Compose pointer scope that shows or hides the reader menu on each
 * tap and then flips the system UI.
 */
package com.bn.nook.r2reader

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import ui.isSystemUiVisible
import ui.toggleSystemUi

internal class TapGestureHandler(
    private val fragment: VisualReaderFragment,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // detectTapGestures keeps suspending while it handles gestures, so invoke does not return
        // while the pointer input is active.
        scope.detectTapGestures(onTap = { offset ->
            onTap(fragment, offset)
        })
    }

    // Shows the menu while the system UI is hidden, then toggles the system UI
    private fun onTap(fragment: VisualReaderFragment, offset: Offset) {
        if (!isSystemUiVisible(fragment.requireActivity())) {
            fragment.getReaderViewModel().setMenuVisible(true)
        } else {
            fragment.getReaderViewModel().setMenuVisible(false)
        }
        // Toggling after the visibility check keeps the two in step: hidden UI becomes visible
        // along with the menu.
        toggleSystemUi(fragment.requireActivity())
    }
}
