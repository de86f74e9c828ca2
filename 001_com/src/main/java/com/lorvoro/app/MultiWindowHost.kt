package com.lorvoro.app

import android.graphics.Rect

/**
 * An activity that can run in the split-screen multi-window mode of the device maker; the
 * display helpers ask it for its window's state.
 */
interface MultiWindowHost {
    /** True while the activity runs in the maker's multi-window mode. */
    fun isMultiWindow(): Boolean

    /** True while the multi-window mode shows the activity in a scaled pop-up window. */
    fun isScaleWindow(): Boolean

    /** Shrinks the activity's multi-window to its minimized form. */
    fun minimizeWindow()

    /** The activity's window, in screen pixels. */
    val rectInfo: Rect

    /** True when the device supports the maker's multi-window mode for this activity. */
    val isMultiWindowMode: Boolean

    /** Called with the new orientation once a scheduled orientation change is due. */
    fun onOrientationChanged(newOrientation: Int)
}
