/*
 * Shows and hides an activity's system bars and reports visibility changes to a listener. show and
 * hide post work to the activity's UI thread. There applyShow or applyHide choose between
 * edge-to-edge layout and fitting system windows, based on immersive mode, display cutout, EPD
 * device and screen size, and then call setVisible. The hidden flag, keep-visible flag, bottom
 * inset and point live in the companion, so every instance shares them with LayoutWatcher.
 * LayoutWatcher writes them after debounced layout changes and reports view size changes to its
 * subclass.
 */
package app.display

import android.app.Activity
import android.graphics.Point
import android.os.Build
import android.util.Log
import android.view.View
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.bn.nook.app.NookApplication
import com.bn.nook.util.ActivityHelper
import com.bn.nook.util.DeviceUtils2
import com.lorvoro.lib.epdcommon.EpdUtils
import settings.product
import java.lang.ref.WeakReference
import reader.state.DeviceHelper

class SystemUiController(

    activity: Activity?,

    private val immersive: Boolean,

    private val listener: VisibilityListener

) {

    /**
     * Held weakly so the controller does not keep the activity alive. Once the activity is
     * collected, show and hide do nothing and the cutout check returns false.
     */
    private val activityRef =
        WeakReference(activity)

    /**
     * Starts true. setVisible notifies the listener only when the value actually changes, so
     * repeated hides report once.
     */
    private var isVisible = true

    /**
     * Stays -1 until setDisplayId is called, and is passed unchanged to the cutout check.
     */
    private var displayId = -1L

    private fun hasDisplayCutout(): Boolean {

        val activity = activityRef.get()

        return if (activity != null) {
            DeviceHelper.hasDisplayCutout(
                activity,
                displayId
            )
        } else {
            false
        }
    }

    private fun setVisible(visible: Boolean) {

        if (isVisible != visible) {

            isVisible = visible

            Log.d(
                SystemUiLog.TAG,
                "isVisible value change : $visible"
            )

            listener.onVisibilityChanged(visible)
        }
    }

    interface VisibilityListener {

        fun onVisibilityChanged(
            visible: Boolean
        )
    }

    fun setDisplayId(displayId: Long) {
        this.displayId = displayId
    }

    fun updateNookSetting() {

        // When feature 75 is present and the device flag is off, immersive mode is switched off in
        // product settings; otherwise nothing changes.
        if (NookApplication.hasFeature(75) &&
            !DeviceUtils2.isFlagEnabled()
        ) {
            product.setImmersiveMode(false)
        }
    }

    fun isUiHidden(): Boolean {
        return systemUiHidden
    }

    /**
     * Returns the last view width and height that LayoutWatcher recorded; these are shared across
     * instances.
     */
    fun getPoint(): Point {
        return Point(pointX, pointY)
    }

    fun hide() {

        Log.d(
            SystemUiLog.TAG,
            "SystemUI hide"
        )

        // Clears the shared hidden flag before the UI-thread work runs; LayoutWatcher may set it
        // again.
        systemUiHidden = false

        val activity =
            activityRef.get()

        if (activity != null) {

            // Window calls are made on the UI thread, so both the hide and the visibility callback
            // run there.
            activity.runOnUiThread {

                applyHide(
                    activity,
                    this
                )
            }
        }
    }

    fun setKeepVisibleFlag(keep: Boolean) {
        keepVisible = keep
    }

    fun isVisible(): Boolean {
        return isVisible
    }

    fun show() {

        Log.d(
            SystemUiLog.TAG,
            "SystemUI show"
        )

        systemUiHidden = false

        val activity =
            activityRef.get()

        if (activity != null) {

            activity.runOnUiThread {

                applyShow(
                    activity,
                    this
                )
            }
        }
    }

    companion object {

        /**
         * Companion state shared by all controllers and LayoutWatcher instances.
         */
        private var systemUiHidden = false

        private var keepVisible = false

        private var bottomInset = 0

        private var pointY = 0

        private var pointX = 0

        fun isSystemUiHidden(): Boolean {
            return systemUiHidden
        }

        fun isKeepVisible(): Boolean {
            return keepVisible
        }

        fun getBottomInset(): Int {
            return bottomInset
        }

        fun setPointY(y: Int) {
            pointY = y
        }

        fun setPointX(x: Int) {
            pointX = x
        }

        fun setSystemUiHidden(
            value: Boolean
        ) {
            systemUiHidden = value
        }

        fun setBottomInset(
            inset: Int
        ) {
            bottomInset = inset
        }

        @JvmStatic
        private fun applyHide(
            activity: Activity,
            controller: SystemUiController
        ) {

            val window =
                activity.window

            if (window == null) return

            // Starts edge-to-edge; the cutout branch below may undo this.
            WindowCompat
                .setDecorFitsSystemWindows(
                    window,
                    false
                )

            val insetsController =
                WindowInsetsControllerCompat(
                    window,
                    window.decorView
                )

            // With a cutout on a non-EPD device the bars are not hidden. Instead, on API 30 and
            // above the layout fits system windows again, and on older versions the
            // hide-navigation layout flag is cleared.
            if (controller.hasDisplayCutout() &&
                !EpdUtils.isEpdDevice()
            ) {

                if (Build.VERSION.SDK_INT >= 30) {

                    WindowCompat
                        .setDecorFitsSystemWindows(
                            window,
                            true
                        )

                } else {

                    val decor =
                        window.decorView

                    decor.setSystemUiVisibility(
                        decor.getSystemUiVisibility() and
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION.inv()
                    )
                }

            } else {

                Log.d(
                    SystemUiLog.TAG,
                    "SystemUI hide systemBars"
                )

                insetsController.hide(
                    WindowInsetsCompat.Type.systemBars()
                )
            }

            // Runs after the cutout branch, so immersive mode on a large screen always ends
            // edge-to-edge.
            if (controller.immersive &&
                ActivityHelper.isLargeScreen()
            ) {

                WindowCompat
                    .setDecorFitsSystemWindows(
                        window,
                        false
                    )
            }

            // Hidden bars can be brought back for a short time with a swipe.
            insetsController
                .systemBarsBehavior =
                WindowInsetsControllerCompat
                    .BEHAVIOR_SHOW_BARS_BY_SWIPE

            Log.d(
                SystemUiLog.TAG,
                "set isVisible to false"
            )

            controller.setVisible(false)
        }

        @JvmStatic
        private fun applyShow(
            activity: Activity,
            controller: SystemUiController
        ) {

            val window =
                activity.window

            if (window == null) return

            controller.updateNookSetting()

            // Content fits inside the system bars unless immersive mode is on and there is no
            // cutout; for example, immersive mode with a cutout still fits.
            if (!controller.immersive ||
                controller.hasDisplayCutout()
            ) {

                WindowCompat
                    .setDecorFitsSystemWindows(
                        window,
                        true
                    )

            } else {

                WindowCompat
                    .setDecorFitsSystemWindows(
                        window,
                        false
                    )
            }

            // Same override as in applyHide: immersive mode on a large screen ends edge-to-edge
            // even after the branch above.
            if (controller.immersive &&
                ActivityHelper.isLargeScreen()
            ) {

                WindowCompat
                    .setDecorFitsSystemWindows(
                        window,
                        false
                    )
            }

            Log.d(
                SystemUiLog.TAG,
                "SystemUI show systemBars"
            )

            val insetsController =
                WindowInsetsControllerCompat(
                    window,
                    window.decorView
                )

            insetsController.show(
                WindowInsetsCompat.Type.systemBars()
            )

            Log.d(
                SystemUiLog.TAG,
                "set isVisible to true"
            )

            controller.setVisible(true)
        }
    }

    /**
     * Watches a view's layout changes and merges each burst into one check. That check records
     * shared size and inset state, and calls onSizeChanged when the size differs from the last one
     * reported.
     */
    abstract class LayoutWatcher(
        view: View?
    ) : View.OnLayoutChangeListener {

        private val viewRef =
            WeakReference(view)

        /**
         * A single stored Runnable, so removeCallbacks can cancel the pending check before a new
         * one is posted.
         */
        private val layoutTask =
            Runnable { checkLayout(this) }

        private var width = 0

        private var height = 0

        abstract fun isSizeTracked(): Boolean

        abstract fun isLayoutPending(): Boolean

        abstract fun onSizeChanged(
            width: Int,
            height: Int
        )

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {

            // Cancel, then repost, so only the last layout change in a burst triggers checkLayout.
            // EPD devices wait 30 ms; others run on the next loop pass.
            v?.removeCallbacks(layoutTask)

            if (EpdUtils.isEpdDevice()) {
                v?.postDelayed(
                    layoutTask,
                    30L
                )
            } else {
                v?.post(layoutTask)
            }
        }

        companion object {

            private fun checkLayout(
                watcher: LayoutWatcher
            ) {

                val view =
                    watcher.viewRef.get()

                var width =
                    view?.width ?: 0

                val view2 =
                    watcher.viewRef.get()

                var height =
                    view2?.height ?: 0

                // The value from getRotation is stored as the bottom inset. When it differs from
                // the stored value, the hidden flag is set so the size check below is not skipped.
                val bottomInset =
                    ReaderCommonUIUtils.getRotation()

                val accessor =
                    SystemUiController.Companion

                if (accessor.getBottomInset() != bottomInset) {

                    accessor.setSystemUiHidden(true)

                    accessor
                        .setBottomInset(bottomInset)
                }

                accessor.setPointX(width)

                accessor.setPointY(height)

                // A size is reported only when tracking is off, the bars are marked hidden or a
                // layout is pending; in addition, keep-visible must be unset and the width or
                // height must have changed. A tracked, shown, settled view reports nothing.
                if (!watcher.isSizeTracked() ||
                    accessor.isSystemUiHidden() ||
                    watcher.isLayoutPending()
                ) {

                    if (accessor.isKeepVisible()) {
                        return
                    }

                    if (watcher.width == width &&
                        watcher.height == height
                    ) {
                        return
                    }

                    // Stored before the callback, so a repeat with the same size is ignored.
                    watcher.width = width

                    watcher.height = height

                    watcher.onSizeChanged(
                        width,
                        height
                    )
                }
            }
        }
    }
}
