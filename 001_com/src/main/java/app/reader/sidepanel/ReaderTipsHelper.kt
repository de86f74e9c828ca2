/*
 * Decides whether the EPUB tutorial tip should appear, adds its views to a container, and reports
 * tutorial analytics. isInlineTip caches the show decision per host version. showTip, displayTip
 * and addTipView inflate or build the views once and attach them to a group. The visibility and
 * toggle callbacks pass these changes to the host as numeric events. Dismissing a tip clears
 * needShow and then asks the base class to re-check against the host's tip container.
 */
package app.reader.sidepanel

import android.view.View
import android.view.ViewGroup
import app.display.DebugFlags
import app.reader.dialogs.OobeProgressListener
import app.reader.dialogs.SortOrder
import app.reader.dialogs.TipsHelper
import app.reader.host.ReaderHost
import app.reader.navigation.PageNavigator
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.bn.nook.cloud.iface.Log
import com.bn.nook.reader.lib.util.ReaderApplication
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.usage.AnalyticsManager
import com.lorvoro.usage.model.TutorialAnalyticsData
import reader.state.BookState

/**
 * Shows the EPUB reader tutorial (OOBE) tips and reports their analytics.
 */
class ReaderTipsHelper(private val r2TipsInterface: ReaderHost, r2ReaderInterface: PageNavigator) : TipsHelper(r2TipsInterface.getActivity(), r2ReaderInterface) {
    /**
     * The host version seen at the last query. A different version invalidates the cached
     * preferences.
     */
    private var lastVersion: Long = 0L
    private var needShow: Boolean = true
    override fun isInlineTip(): Boolean {
        // If the host version changed while preferences are cached, they are dropped and needShow
        // is forced true. For example, a change from version 3 to 4 resets the cache and queries
        // again.
        if (this.preferences != null &&
            this.lastVersion != this.r2TipsInterface.getVersion()
        ) {
            this.preferences = null
            this.needShow = true
        }
        // Returns false only when preferences are cached and needShow is already false. Otherwise
        // it queries and returns the fresh answer.
        if (this.preferences == null || this.needShow) {
            this.lastVersion = this.r2TipsInterface.getVersion()
            try {
                this.needShow =
                    ReaderApplication.isNeedShowEpubTip(this.epubTipPreferences)
            } catch (exc: Exception) {
                if (DebugFlags.enabled) {
                    Log.d("R2ReaderTipsHelper", "showTipBubble", exc)
                } else {
                    Log.w("R2ReaderTipsHelper", "showTipBubble: " + exc.message)
                }
            }
            Log.d("R2ReaderTipsHelper", "isNeedShowEpubTip = " + this.needShow)
            return this.needShow
        }
        return false
    }

    /**
     * Reports nothing before a bubble exists. The last screen is pageCompleted minus one, so no
     * completed pages gives -1, and maxScene falls back to 0.
     */
    fun reportTutorialViewed() {
        if (this.tipBubble != null) {
            val tutorialAnalyticsData = TutorialAnalyticsData("READER_TUTORIAL")
            tutorialAnalyticsData.setViewOpportunity(1)
            tutorialAnalyticsData.setActiveTab(this.tipBubble?.javaClass?.simpleName)
            tutorialAnalyticsData.setMaxScene(this.tipBubble?.totalPages?.toFloat() ?: 0.0f)
            tutorialAnalyticsData.setLastScreen((this.tipBubble?.pageCompleted ?: 0) - 1)
            AnalyticsManager.reportTutorialViewed(tutorialAnalyticsData.genData())
        }
    }

    override fun onTipSetVisible(visible: Boolean) {
        this.r2TipsInterface.sendEvent(if (visible) 7 else 8, 0, 0, null)
    }

    override fun onRtlTipShown() {
        Log.d("R2ReaderTipsHelper", "setEpubRTLTipShow true")
        ReaderApplication.setEpubRTLTipShow(this.epubTipPreferences, this.r2TipsInterface.getBookId(), true)
        this.clearTipView()
    }

    override fun onTipDismissed() {
        Log.d("R2ReaderTipsHelper", "notifyOobeDone")
        // Cleared before the base handling so the following re-check does not bring back the
        // dismissed tip.
        this.needShow = false
        super.onTipDismissed()
        this.showTipIfNeeded(this.r2TipsInterface.getTipContainer(), false)
    }

    override fun onTipToggled(tipVisible: Boolean) {
        this.r2TipsInterface.sendEvent(if (tipVisible) 17 else 18, 0, 0, null)
    }

    override fun showTip(group: ViewGroup?) {
        // Unsupported devices get no bubble at all.
        if (!this.isTipSupported()) {
            return
        }
        if (this.tipBubble == null) {
            this.tipBubble = this.inflateOobeView()
            val bubbleView = this.tipBubble
            if (bubbleView != null) {
                bubbleView.setTag(
                    "R2ReaderTipsHelper")
            }
        }
        // The tag lookup keeps the same bubble from being added to the group twice. A null group
        // adds nothing.
        if (group?.findViewWithTag<View>("R2ReaderTipsHelper") == null) {
            group?.addView(this.tipBubble as View?)
        }
        this.tipEnabled = true
    }

    override fun displayTip(group: ViewGroup?, showing: Boolean) {
        // The view is created only once, and on the UI thread. A null activity means it is never
        // created.
        if (this.tipView == null && group != null) {
            this.activity?.runOnUiThread {
                this.addTipView(showing, group)
            }
        }
    }

    private fun addTipView(showing: Boolean, group: ViewGroup) {
        this.tipView = SortOrder(this.activity, this, showing)
        val layoutParams = ViewGroup.LayoutParams(-1, -1)
        val view = this.tipView
        if (view != null) {
            view.layoutParams = layoutParams
        }
        group.addView(this.tipView)
        this.tipEnabled = true
    }

    override fun resetTip() {
        super.resetTip()
        EpdUtils.requestRefresh(200)
    }

    override fun addTutorialData(analyticsData: TutorialAnalyticsData) {
        analyticsData.setLastScreen((this.tipBubble?.pageCompleted ?: 0) - 1)
    }

    private fun isTipSupported(): Boolean {
        // Because && binds tighter than ||, non-EPD devices always qualify. EPD devices qualify
        // only for books that are neither DRP nor PDF.
        return !EpdUtils.isEpdDevice() || !BookState.getInstance().isDrp() && !BookState.getInstance().isPdfBook
    }

    private fun inflateOobeView(): OobeProgressListener {
        var view: View? = null
        this.activity?.let {
            activity ->
            activity.layoutInflater?.let {
                layoutInflater ->
                view = layoutInflater.inflate(LayoutIds.reader_oobe_view, null)
            }
        }
        // This cast throws if inflation did not happen or the inflated root is not an
        // OobeProgressListener.
        val oobeProgressListener = view as OobeProgressListener
        oobeProgressListener.setOobeInterface(this)
        return oobeProgressListener
    }
}
