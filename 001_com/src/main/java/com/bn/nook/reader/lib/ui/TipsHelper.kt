/*
 * Manages the reader's first-run tip overlay and, for right-to-left books, an extra RTL tip view
 * inside the activity's root view. onInit must run first. It stores the direction flag, then
 * either has the subclass add its tip view or marks the helper done and tries the RTL view.
 * Subclasses decide whether the tip shows and how tipView is added. notifyOobeDone records the tip
 * as shown in the profile's preferences and removes it. clean removes both views and reports
 * tutorial progress.
 */
package com.bn.nook.reader.lib.ui

import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.reader.lib.interfaces.CommonReaderInterface
import com.bn.nook.reader.lib.interfaces.EPubOobeInterface
import com.bn.nook.reader.lib.util.ReaderApplication
import com.lorvoro.usage.LocalyticsUtils
import com.lorvoro.usage.model.TutorialLocalyticsData

abstract class TipsHelper(
    val activity: Activity,
    val readerInterface: CommonReaderInterface,
) : EPubOobeInterface {
    private val TAG: String = TipsHelper::class.java.simpleName

    protected var tipView: View? = null
    /**
     * Cached by getSharedPreferences and cleared when the tip view is removed, so the next lookup
     * loads it again.
     */
    protected var tipBubblePreferences: SharedPreferences? = null

    private var isDone = false
    private var mRightToLeft = false
    private var mRtlTipView: View? = null

    fun onInit(rootView: ViewGroup, rightToLeft: Boolean, defaultEnable: Boolean) {
        mRightToLeft = rightToLeft
        if (showTipBubble()) {
            addTipViewToActivity(rootView, defaultEnable)
        } else {
            // This is the only place the helper is marked done: when no main tip is shown.
            isDone = true
            addRTLTipsViewToActivityIfNecessary(rootView, true)
        }
    }

    abstract fun showTipBubble(): Boolean

    private fun showRTLTipBubble() = try {
        val showRTLTip = ReaderApplication.isNeedShowEpubRTLTip(
            tipBubblePreferences,
            readerInterface.getProductID()
        )
        Log.d(TAG, "isNeedShowEpubRTLTip = $showRTLTip")
        showRTLTip
    } catch (e: Exception) {
        Log.d(TAG, "showRTLTipBubble", e)
        // If the preference check throws, the RTL tip is shown anyway.
        true
    }

    fun clean() {
        removeTipViewFromActivity()
        removeRTLViewFromActivity()
        tipView?.let {
            val data = TutorialLocalyticsData(LocalyticsUtils.Tutorial.READER_TUTORIAL)
            data.setViewOpportunity(1)
            data.setActiveTab(TAG)
            data.setMaxScene(3.0f)
            // The last screen is reported as pageCompleted minus one, so 3 completed pages gives
            // screen 2.
            data.setLastScreen((it as EPubOobeView).pageCompleted - 1)
            LocalyticsUtils.reportTutorialViewed(data.genData())
        }
    }

    fun addRTLTipsViewToActivityIfNecessary(rootView: ViewGroup?, defaultEnable: Boolean) {
        if (mRightToLeft && showRTLTipBubble()) {
            addRTLTipsViewToActivity(rootView, defaultEnable)
        }
    }

    private fun addRTLTipsViewToActivity(rootView: ViewGroup?, defaultEnable: Boolean) {
        // Skips when an RTL view already exists or there is no root to add to. Creating and adding
        // the view both run on the UI thread.
        if (mRtlTipView == null && rootView != null) {
            activity.runOnUiThread {
                mRtlTipView = EPubRightToLeftTipsView(activity, this, defaultEnable)
                if (NookApplication.hasFeature(64)) {
                    // -1 in both dimensions is MATCH_PARENT, so the RTL view fills the root.
                    val params = ViewGroup.LayoutParams(-1, -1)
                    mRtlTipView?.let {
                        it.setLayoutParams(params)
                    }
                }
                rootView.addView(mRtlTipView)
            }
        }
    }

    abstract fun addTipViewToActivity(rootView: ViewGroup, defaultEnable: Boolean)

    open fun removeTipViewFromActivity() {
        (tipView?.parent as ViewGroup?)?.let {
            it.removeView(tipView)
            tipBubblePreferences = null
        }
    }

    protected fun removeRTLViewFromActivity() {
        if (mRtlTipView?.parent != null) {
            activity.runOnUiThread {
                (mRtlTipView?.parent as ViewGroup).removeView(mRtlTipView)
                // Clearing the field lets addRTLTipsViewToActivity create a new view later.
                mRtlTipView = null
            }
        }
    }

    override fun notifyOobeDone() {
        Log.d(TAG, "setEpubTipShow true")
        ReaderApplication.setEpubTipShow(getSharedPreferences(), true)
        removeTipViewFromActivity()
        readerInterface.onOobeDone()
    }

    fun isDone(): Boolean {
        return isDone
    }

    fun enableTips() {
        (mRtlTipView as? EPubRightToLeftTipsView)?.enable()
    }

    fun getSharedPreferences(): SharedPreferences? {
        // Loaded lazily for the current profile id on first use, and again after
        // removeTipViewFromActivity clears it.
        if (tipBubblePreferences == null) {
            tipBubblePreferences = ReaderApplication.getEpubTipsSharedPreference(
                activity,
                readerInterface.getCurrentProfileInfo().getId()
            )
        }
        return tipBubblePreferences
    }
}
