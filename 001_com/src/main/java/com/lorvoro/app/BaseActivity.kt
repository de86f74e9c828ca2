/*
 * Adapts a plain Activity to MultiWindowHost by passing window queries to a MultiWindowController
 * that is created with the instance, set up in onCreate and released in onDestroy. Each query
 * first checks isMultiWindowMode, which is the controller's isSupported result, and then reads the
 * controller's nullable multiWindowActivity, so a missing activity gives false or an empty
 * rectangle rather than an exception. Configuration changes and multi-window mode changes are both
 * reported through CommonLaunchUtils, with the window size attached only when multi-window is
 * supported.
 */
package com.lorvoro.app

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import com.bn.nook.util.CommonLaunchUtils
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity
import java.lang.ref.WeakReference

open class BaseActivity : Activity(), MultiWindowHost {
    private val multiWindowHelper = MultiWindowController()
    private lateinit var activityRef: MultiWindowHandler


    override fun isMultiWindow(): Boolean {
        // The "== true" comparison turns a null multiWindowActivity into false.
        return isMultiWindowMode && multiWindowHelper.multiWindowActivity?.isMultiWindow == true
    }

    override fun minimizeWindow() {
        if (isMultiWindowMode) multiWindowHelper.multiWindowActivity?.minimizeWindow()
    }

    override fun isScaleWindow(): Boolean {
        return isMultiWindowMode && multiWindowHelper.multiWindowActivity?.isScaleWindow == true
    }

    fun addStateChangeListener(listener: SMultiWindowActivity.StateChangeListener) {
        multiWindowHelper.setStateChangeListener(listener)
    }
    /**
     * Without support, or with no multi-window activity, the result is Rect(), whose width() and
     * height() are both 0, so the orientation report then carries 0 x 0.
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
            CommonLaunchUtils.reportOrientation(this, newConfig.orientation, rectInfo.width(), rectInfo.height())
        } else {
            CommonLaunchUtils.updateOrientationAnalytics(this, newConfig.orientation)
        }
    }


    override fun onOrientationChanged(newOrientation: Int) {

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting up here and releasing in onDestroy ties the controller's lifetime to the
        // activity's.
        multiWindowHelper.init(this)
        // The handler holds only a weak reference, so it does not keep the activity from being
        // garbage collected.
        activityRef = MultiWindowHandler(WeakReference(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        multiWindowHelper.release()
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)

        // The branch follows isMultiWindowMode rather than the isInMultiWindowMode parameter, so
        // it takes the same path as onConfigurationChanged.
        if (isMultiWindowMode) {
            CommonLaunchUtils.reportOrientation(this, newConfig.orientation, rectInfo.width(), rectInfo.height())
        } else {
            CommonLaunchUtils.updateOrientationAnalytics(this, newConfig.orientation)
        }
    }

    override val isMultiWindowMode: Boolean
        get() = multiWindowHelper.isSupported()

}
