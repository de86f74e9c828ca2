/*
 * Tracks the device orientation in coarse quadrants and tells a listener only when it flips
 * between LANDSCAPE and REVERSED_LANDSCAPE. The starting value comes from the current rotation in
 * setListener. onOrientationChanged then updates it from sensor angles, leaving it unchanged on
 * the quadrant boundaries and in the bottom quadrant.
 */
package app.display

import android.content.Context
import android.util.Log
import android.view.OrientationEventListener

class OrientationMonitor(
    context: Context,
    rate: Int,
    listener: OrientationListener
) : OrientationEventListener(context, rate) {

    private val tag = OrientationMonitor::class.java.simpleName

    /**
     * Declared lateinit, but always set by setListener, which the init block calls.
     */
    private lateinit var screenOrientation: ScreenOrientation

    private var listener: OrientationListener? = null

    init {
        setListener(listener)
    }

    fun getScreenOrientation():
            ScreenOrientation {
        Log.d(
            tag,
            "getOrientation = $screenOrientation"
        )
        return screenOrientation
    }

    fun isLandscapeFlip(
        oldOrientation: ScreenOrientation,
        newOrientation: ScreenOrientation
    ): Boolean {

        return if (ScreenOrientation.LANDSCAPE ==
            oldOrientation &&
            ScreenOrientation.REVERSED_LANDSCAPE ==
            newOrientation
        ) {
            true
        } else {
            ScreenOrientation.REVERSED_LANDSCAPE ==
                    oldOrientation &&
                    ScreenOrientation.LANDSCAPE ==
                    newOrientation
        }
    }

    fun setListener(
        listener: OrientationListener
    ) {

        val rotation =
            ReaderCommonUIUtils.getRotation()

        // Rotation 1, 2 and 3 map to LANDSCAPE, REVERSED_PORTRAIT and REVERSED_LANDSCAPE; any
        // other value gives PORTRAIT.
        screenOrientation =
            if (rotation == 1) {
                ScreenOrientation.LANDSCAPE
            } else if (rotation == 2) {
                ScreenOrientation.REVERSED_PORTRAIT
            } else if (rotation == 3) {
                ScreenOrientation.REVERSED_LANDSCAPE
            } else {
                ScreenOrientation.PORTRAIT
            }

        this.listener = listener
    }

    override fun onOrientationChanged(
        orientation: Int
    ) {

        // -1 is OrientationEventListener's unknown value, reported when the device lies flat, so
        // the stored orientation is kept.
        if (orientation == -1) {
            return
        }

        // For example, 90 gives REVERSED_LANDSCAPE, 270 gives LANDSCAPE and 10 gives PORTRAIT. 180
        // and exact boundaries such as 45 or 315 keep the current value, so this path never yields
        // REVERSED_PORTRAIT.
        val newOrientation =
            when {

                orientation > 45 &&
                        orientation < 135 ->
                    ScreenOrientation.REVERSED_LANDSCAPE

                orientation > 225 &&
                        orientation < 315 ->
                    ScreenOrientation.LANDSCAPE

                orientation < 45 ||
                        orientation > 315 ->
                    ScreenOrientation.PORTRAIT

                else ->
                    screenOrientation
            }

        val old = screenOrientation

        if (newOrientation != old) {

            // The flip is judged against the old value, so it must be computed before
            // screenOrientation is overwritten.
            val flip =
                isLandscapeFlip(
                    old,
                    newOrientation
                )

            screenOrientation =
                newOrientation

            if (flip) {
                listener?.onChanged()
            }

            Log.d(
                tag,
                "setOrientation = $screenOrientation"
            )
        }
    }

    interface OrientationListener {
        fun onChanged()
    }

    enum class ScreenOrientation {

        REVERSED_LANDSCAPE,

        LANDSCAPE,

        PORTRAIT,

        REVERSED_PORTRAIT
    }
}
