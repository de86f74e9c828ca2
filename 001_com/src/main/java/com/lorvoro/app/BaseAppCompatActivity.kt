/*
 * Gives AppCompat activities the same multi-window queries and orientation reporting as the plain
 * base activity, and adds edge-to-edge inset handling, display metrics and delayed orientation
 * messages. The controller is set up in onCreate and released in onDestroy. The message handler is
 * also created in onCreate and stays null until then. Inset handling runs once, from onPostCreate,
 * and depends on readerType, so a subclass must call setReaderType before that point for its
 * choice to take effect.
 */
package com.lorvoro.app

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lorvoro.app.lib.R.color as ColorRes
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.CommonLaunchUtils
import com.lorvoro.lib.epdcommon.EpdUtils
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity
import java.lang.ref.WeakReference

open class BaseAppCompatActivity : AppCompatActivity(), MultiWindowHost {
    private val multiWindowHelper = MultiWindowController()
    private val logTag: String = "BaseAppCompatActivity"
    /**
     * Stays NONE until setReaderType is called; only setWindowInsets reads it.
     */
    private var readerType = ReaderType.NONE
    /**
     * Null until onCreate, so scheduleOrientationChange does nothing before then.
     */
    private var activityRef: MultiWindowHandler? = null

    fun addStateChangeListener(listener: SMultiWindowActivity.StateChangeListener) {
        multiWindowHelper.setStateChangeListener(listener)
    }

    override fun isMultiWindow(): Boolean {
        return isMultiWindowMode && multiWindowHelper.multiWindowActivity?.isMultiWindow == true
    }

    override fun minimizeWindow() {
        if (isMultiWindowMode) multiWindowHelper.multiWindowActivity?.minimizeWindow()
    }

    override fun isScaleWindow(): Boolean {
        return isMultiWindowMode && multiWindowHelper.multiWindowActivity?.isScaleWindow == true
    }

    /**
     * With no support or no multi-window activity this returns Rect(), so the width and height
     * that get reported are 0.
     */
    override val rectInfo: Rect
        get() {
            if (isMultiWindowMode) {
                val activity = multiWindowHelper.multiWindowActivity
                if (activity != null) {
                    return activity.rectInfo
                }
            }
            return Rect()
        }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isMultiWindowMode) {
            CommonLaunchUtils.reportOrientation(
                this,
                newConfig.orientation,
                rectInfo.width(),
                rectInfo.height()
            )
        } else {
            CommonLaunchUtils.updateOrientationAnalytics(this, newConfig.orientation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        multiWindowHelper.init(this)
        activityRef = MultiWindowHandler(WeakReference(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        multiWindowHelper.release()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        if (isMultiWindowMode) {
            CommonLaunchUtils.reportOrientation(
                this,
                newConfig.orientation,
                rectInfo.width(),
                rectInfo.height()
            )
        } else {
            CommonLaunchUtils.updateOrientationAnalytics(this, newConfig.orientation)
        }
    }

    /**
     * onPostCreate runs after onCreate and onStart, so by then the subclass has set up the content
     * view that setWindowInsets looks up.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        setWindowInsets()
    }

    protected open fun setWindowInsets() {
        Log.d(
            logTag,
            "setWindowInsets Build.VERSION.SDK_INT = ${Build.VERSION.SDK_INT}, readerType = ${readerType} applywindowInset : ${shouldApplyWindowInsets()}"
        )
        // Below API 35 the DRP reader is left without inset handling
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM || readerType != ReaderType.DRP_READER) &&
            shouldApplyWindowInsets() && !EpdUtils.isEpdHardware()
        ) {
            val windowDecorView = window.decorView
            // The EPUB reader gets no inset listener, only the background colour below.
            if (readerType != ReaderType.EPUB_READER) {
                ViewCompat.setOnApplyWindowInsetsListener(
                    findViewById<View>(android.R.id.content)!!,
                    ::applyWindowInsets
                )
            }
            // For example, on API 35 a DRP_READER gets the listener and a black background, while
            // a type other than EPUB or DRP gets the listener and status_bar_color.
            if (readerType == ReaderType.DRP_READER) {
                windowDecorView.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        android.R.color.black
                    )
                )
            } else {
                windowDecorView.setBackgroundColor(
                    ContextCompat.getColor(
                        this,
                        ColorRes.status_bar_color
                    )
                )
            }
        }
    }

    override fun onOrientationChanged(newOrientation: Int) {

    }

    /**
     * Pads the content view by the system bar insets. A 63 px status bar and a 126 px navigation
     * bar give padding (0, 63, 0, 126). Returning CONSUMED stops the same insets from being passed
     * on to the view's children.
     */
    private fun applyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        return WindowInsetsCompat.CONSUMED
    }

    override val isMultiWindowMode: Boolean
        get() = multiWindowHelper.isSupported()

    /**
     * A subclass returns false to skip all inset and background handling.
     */
    protected open fun shouldApplyWindowInsets(): Boolean {
        return true
    }

    open fun getScreenWidth(): Int {
        return displayMetrics.widthPixels
    }

    /**
     * The delay is in milliseconds. arg1 carries the orientation and arg2 is unused (0). The
     * message is obtained before removeMessages, but it is not yet queued, so the removal does not
     * touch it.
     */
    fun scheduleOrientationChange(newOrientation: Int, delay: Long) {
        activityRef?.let {
            // Message what 1 carries an orientation change
            val orientationChangeMessage = it.obtainMessage(1, newOrientation, 0)
            // Remove any previous orientation change message to ensure only
            // the latest one is processed.
            it.removeMessages(1)
            it.sendMessageDelayed(orientationChangeMessage, delay)
        }
    }

    /**
     * A new DisplayMetrics is filled from the default display on every read, so the values follow
     * the current display; getScreenWidth reads widthPixels from it.
     */
    open val displayMetrics: DisplayMetrics
        get() = DisplayMetrics().also {
            windowManager.defaultDisplay.getMetrics(it)
        }

    /**
     * Only stores the type. It affects insets only if it is set before onPostCreate calls
     * setWindowInsets.
     */
    open fun setReaderType(type: ReaderType) {
        readerType = type
    }
}
