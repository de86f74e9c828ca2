/*
 * Wraps the Samsung multi-window SDK for one activity: init tries to initialize the SDK and
 * creates the SDK activity wrapper only if that succeeds. setStateChangeListener does nothing
 * until init has succeeded. release clears the listener and drops the wrapper but leaves the
 * supported flag as it was.
 */
package com.lorvoro.app

import android.app.Activity
import com.bn.nook.cloud.iface.Log
import com.samsung.android.sdk.SsdkUnsupportedException
import com.samsung.android.sdk.multiwindow.SMultiWindow
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity

open class MultiWindowController {
    private var supported: Boolean = false
    var multiWindowActivity: SMultiWindowActivity? = null
        private set

    fun isSupported(): Boolean {
        return this.supported
    }

    fun init(activity: Activity) {
        this.supported = try {
            SMultiWindow().initialize(activity)
            true
        } catch (e: SsdkUnsupportedException) {
            Log.d("SMultiWindowController", "onCreate: $e")
            false
        }
        if (this.supported) {
            this.multiWindowActivity = SMultiWindowActivity(activity)
        }
    }

    fun release() {
        this.multiWindowActivity?.setStateChangeListener(null)
        this.multiWindowActivity = null
    }

    fun setStateChangeListener(listener: SMultiWindowActivity.StateChangeListener) {
        if (!this.supported) {
            return
        }
        this.multiWindowActivity?.setStateChangeListener(listener)
    }
}
