/*
 * Tracks screen orientation from sensor angles and tells a listener only when the screen flips
 * between LANDSCAPE and REVERSED_LANDSCAPE. The init block seeds the current orientation from the
 * display rotation through setListener. After that, onOrientationChanged maps each sensor reading
 * to an orientation, updates the shared screenOrientation field and checks whether the change was
 * a 180-degree flip.
 */
package com.bn.nook.reader.lib.util

import android.content.Context
import android.util.Log
import android.view.OrientationEventListener

class OrientationManager(context: Context, rate: Int, listener: OrientationListener) : OrientationEventListener(context, rate) {
    private val TAG = OrientationManager::class.java.simpleName

    enum class ScreenOrientation {
        REVERSED_LANDSCAPE, LANDSCAPE, PORTRAIT, REVERSED_PORTRAIT
    }

    private lateinit var screenOrientation : ScreenOrientation
    private var listener: OrientationListener? = null

    fun setListener(listener: OrientationListener) {
        val degree = ReaderCommonUIUtils.getRotationDegree()
        // A rotation index of 0 to 3 picks the starting value, and any other result falls back to
        // PORTRAIT.
        screenOrientation = when (degree) {
            0 -> ScreenOrientation.PORTRAIT
            1 -> ScreenOrientation.LANDSCAPE
            2 -> ScreenOrientation.REVERSED_PORTRAIT
            3 -> ScreenOrientation.REVERSED_LANDSCAPE
            else -> ScreenOrientation.PORTRAIT
        }
        this.listener = listener
    }

    override fun onOrientationChanged(degrees: Int) {
        if(degrees == OrientationEventListener.ORIENTATION_UNKNOWN)

            return

        // Angles 46-134 map to REVERSED_LANDSCAPE and 226-314 to LANDSCAPE. The angles 45, 135-225
        // and 315 keep the current value as a dead band, and 0-44 or 316-359 give PORTRAIT, so
        // this method never produces REVERSED_PORTRAIT. Example: a reading of 100 after LANDSCAPE
        // yields REVERSED_LANDSCAPE and fires the callback.
        val newOrientation: ScreenOrientation =
            if (degrees > 45 && degrees < 135) {
                ScreenOrientation.REVERSED_LANDSCAPE
            } else if (degrees > 225 && degrees < 315) {
                ScreenOrientation.LANDSCAPE
            } else if (degrees >= 45 && degrees <= 315) {
                screenOrientation
            } else {
                ScreenOrientation.PORTRAIT
            }

        if (newOrientation != screenOrientation) {
            val is180DegreeRotate = isRotate180Degree(screenOrientation, newOrientation)
            screenOrientation = newOrientation
            if(is180DegreeRotate)
            {
                if (null != listener) {
                    listener!!.onOrientation180Degree()
                }
            }

            Log.d(TAG, "setOrientation = $screenOrientation")
        }

    }

    fun isRotate180Degree(oldOrientation: ScreenOrientation, newOrientation: ScreenOrientation): Boolean {
        return (ScreenOrientation.LANDSCAPE == oldOrientation && ScreenOrientation.REVERSED_LANDSCAPE == newOrientation)
                || (ScreenOrientation.REVERSED_LANDSCAPE == oldOrientation && ScreenOrientation.LANDSCAPE == newOrientation)
    }

    val orientation: ScreenOrientation
        get() {
            Log.d(TAG, "getOrientation = $screenOrientation")
            return screenOrientation
        }

    interface OrientationListener {
        fun onOrientation180Degree()
    }

    /**
     * This block sits after the property initializers, so the null initializer of listener runs
     * first and does not overwrite the listener stored here.
     */
    init {
        setListener(listener)
    }
}
