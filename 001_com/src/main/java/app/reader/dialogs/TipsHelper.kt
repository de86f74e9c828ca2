/*
 * Holds the shared state and flow for a reader tip. show records the once-only and persistent
 * flags, sends inline tips straight to showTip and routes the rest through showTipIfNeeded, which
 * may run an RTL check against the epub tip preferences before calling displayTip. Subclasses
 * supply the drawing and analytics hooks and register the view and bubble through the protected
 * setters. Dismissal marks the tip as shown, removes the bubble and refreshes the page.
 */
package app.reader.dialogs

import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import com.bn.nook.cloud.iface.Log
import com.bn.nook.reader.lib.util.ReaderApplication
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.usage.model.TutorialAnalyticsData
import interfaces.PageNavigator
import interfaces.TipCallback

abstract class TipsHelper(
    private val activity: Activity?,
    private val readerInterface: PageNavigator
) : TipCallback {
    private var tipView: View? = null
    private var tipBubble: OobeProgressListener? = null
    /**
     * Cached epub tip preferences; cleared by resetTip, so the next getEpubTipPreferences call
     * reloads them.
     */
    private var preferences: SharedPreferences? = null
    private var tipPending = false
    private var tipEnabled = false
    private var onceOnly = false
    private var persistent = false

    abstract fun addTutorialData(data: TutorialAnalyticsData)
    abstract fun displayTip(container: ViewGroup, isAnimate: Boolean)
    abstract fun isInlineTip(): Boolean
    abstract fun showTip(container: ViewGroup)
    /**
     * The bubble is cast to View, so any bubble set here must be a view; preferences are dropped
     * only when a bubble exists.
     */
    open fun resetTip() {
        tipBubble?.let { tip ->
            val viewParent = (tip as View).parent as ViewGroup?
            viewParent?.removeView(tip as View)
            preferences = null
        }
    }

    protected fun setTipView(v: View) {
        tipView = v
    }

    protected fun setPreferences(pref: SharedPreferences) {
        preferences = pref
    }

    protected fun getPreferences(): SharedPreferences? {
        return preferences
    }

    fun getActivity(): Activity? {
        return activity
    }

    fun getReaderInterface(): PageNavigator {
        return readerInterface
    }

    protected fun getTipView(): View? {
        return tipView
    }

    fun getEpubTipPreferences(): SharedPreferences? {
        // Loaded on first use, keyed by the current product's id.
        if (preferences == null) {
            preferences =
                ReaderApplication.getEpubTipsSharedPreference(activity, readerInterface.product.productId)
        }
        return preferences
    }

    protected fun getTipBubble(): OobeProgressListener? {
        return tipBubble
    }

    protected fun setTipBubble(bubble: OobeProgressListener?) {
        tipBubble = bubble
    }

    fun isTipPending(): Boolean {
        return tipPending
    }

    fun isTipEnabled(): Boolean {
        return tipEnabled
    }

    fun setTipEnabled(enabled: Boolean) {
        tipEnabled = enabled
    }

    fun show(container: ViewGroup, isOnceOnly: Boolean, isPersistent: Boolean) {
        onceOnly = isOnceOnly
        persistent = isPersistent
        if (isInlineTip()) {
            showTip(container)
            return
        }
        // Set only for tips that are not inline.
        tipPending = true
        showTipIfNeeded(container, true)
    }

    protected fun clearTipView() {
        // Copied to a local so the posted removal acts on this view even if the field changes
        // before it runs; with no activity nothing is removed and the field keeps its value.
        val tipView = tipView
        if (tipView != null) {
            activity?.runOnUiThread { removeViewFromParent(tipView, this) }
        }
    }

    private fun shouldShowRtlTip(): Boolean {
        // Reads the cached preferences field as it stands; any exception during the check counts
        // as true, so the tip is shown.
        return try {
            ReaderApplication.isNeedShowEpubRTLTip(preferences, readerInterface.currentProductId).also {
                Log.d(TAG, "showRTLTipBubble: isNeedShowEpubRTLTip = $it")
            }
        } catch (e: Exception) {
            Log.d(TAG, "showRTLTipBubble", e)
            true
        }
    }

    fun showTipIfNeeded(container: ViewGroup, isAnimate: Boolean) {
        // Tips flagged once-only by show are displayed only when the RTL check allows it.
        if (!isOnceOnly || shouldShowRtlTip()) {
            displayTip(container, isAnimate)
        }
    }

    fun finishTutorial() {
        // resetTip does not clear tipBubble, so the analytics report below still runs whenever a
        // bubble was set.
        resetTip()
        clearTipView()
        getTipBubble()?.let {
            val liveAnalytics = TutorialAnalyticsData("READER_TUTORIAL")
            liveAnalytics.setViewOpportunity(1)
            liveAnalytics.setActiveTab(TAG)
            liveAnalytics.setMaxScene(3.0f)
            addTutorialData(liveAnalytics)
            AnalyticsManager.reportTutorialViewed(liveAnalytics.genData())
        }
    }

    /**
     * Returns the isPersistent flag given to show.
     */
    override val isDismissible: Boolean
        get() = persistent

    override val isOnceOnly: Boolean
        get() = onceOnly

    override fun onTipDismissed() {
        Log.d(TAG, "setEpubTipShow true")
        // Preferences are fetched before resetTip, which clears the cached reference.
        ReaderApplication.setEpubTipShow(getEpubTipPreferences(), true)
        resetTip()
        readerInterface.refreshPage()
    }

    companion object {
        private const val TAG = "TipsHelper"

        private fun removeViewFromParent(view: View, helper: TipsHelper) {
            val parent = view.parent as? ViewGroup
            parent?.removeView(view)
            // Cleared after removal, so a second clearTipView call finds nothing to remove.
            helper.tipView = null
        }
    }
}
