/*
 * Gives FragmentActivity subclasses the same multi-window queries and orientation reporting as the
 * other base activities. A MultiWindowController is set up in onCreate and released in onDestroy.
 * Each query checks isMultiWindowMode, the controller's isSupported result, and then the
 * controller's nullable multiWindowActivity, falling back to false or an empty rectangle.
 * Configuration changes and mode changes send the window size only when multi-window is supported.
 */
package com.lorvoro.app

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.bn.nook.util.CommonLaunchUtils
import java.lang.ref.WeakReference

open class BaseFragmentActivity : FragmentActivity(), MultiWindowHost {
    private val multiWindowHelper = MultiWindowController()
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activityRef: MultiWindowHandler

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
     * With no support or no activity this returns Rect(), so the reported width and height are 0.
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
            // Each rectInfo access runs the getter again, so width and height come from two
            // separate lookups.
            CommonLaunchUtils.reportOrientation(this, newConfig.orientation, rectInfo.width(), rectInfo.height())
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

        // The branch follows isMultiWindowMode, not the isInMultiWindowMode parameter.
        if (isMultiWindowMode) {
            CommonLaunchUtils.reportOrientation(this, newConfig.orientation, rectInfo.width(), rectInfo.height())
        } else {
            CommonLaunchUtils.updateOrientationAnalytics(this, newConfig.orientation)
        }
    }

    override fun onOrientationChanged(newOrientation: Int) {

    }

    override val isMultiWindowMode: Boolean
        get() = multiWindowHelper.isSupported()
}
