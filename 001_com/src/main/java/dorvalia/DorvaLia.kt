/*
 * Floats a collapsed audiobook player in its own panel window just above the bottom bar of listed
 * activities while audio plays. The companion receives activity lifecycle calls, keeps one overlay
 * per activity window token, creates it on first need and forwards pause, resume and stop to it.
 * An overlay stays added to the WindowManager only while it is enabled, its activity is resumed
 * and audio is playing. Placement is deferred: reposition hides the view, then a posted runnable
 * reads the bar's position and sets the window's y.
 */
package dorvalia

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.util.DeviceUtils
import com.lorvoro.lib.epdcommon.EpdUtils
import audioplayer.CollapsedPlayer
import media.DownloadQueue
import java.lang.ref.WeakReference
import com.lorvoro.app.lib.R

/**
 * The overlay view; its context is the activity it was created for, which placeOverlay and
 * updateVisibility cast back to Activity.
 */
class DorvaLia(
    context: Context
) : FrameLayout(context) {

    /**
     * Set by attachWindow to the height computeBottomBarHeight found, or 0.
     */
    private var bottomBarHeight = 0
    /**
     * Last bottom system-window inset seen on resume or through the insets listener.
     */
    private var systemBottomInset = 0
    /**
     * True from onActivityResumed until the next pause or stop; updateVisibility needs it to
     * attach.
     */
    private var activityResumed = false
    /**
     * Resolved on first access, which the init block makes right after inflating, so the lookup
     * finds the view in whichever layout was inflated.
     */
    val mCollapsedPlayer: CollapsedPlayer? by lazy {
        findViewById<View>(R.id.collapsed_player) as CollapsedPlayer
    }

    init {
        // The feature check chooses between two layouts; either is inflated directly into this
        // FrameLayout.
        val layout =
            if (NookApplication.hasFeature(65)) {
                R.layout.audiobook_player
            } else {
                R.layout.fake_audiobook_player
            }

        LayoutInflater.from(context).inflate(layout, this)

        // Each playback status change reruns updateVisibility, so starting or stopping audio adds
        // or removes the window.
        mCollapsedPlayer?.setPlaybackStatusListener { status -> onPlaybackStatusChanged(status) }
    }

    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Runs the placement with this overlay's own context, 100 or 200 ms after reposition hid it.
     */
    private val repositionRunnable = Runnable {
        placeOverlay(context, this)
    }
    /**
     * Filled only by attachWindow; before that call, attaching adds nothing and placement has no
     * window to update.
     */
    private var windowManagerRef: WeakReference<WindowManager>? = null
    /**
     * The same object the window was added with; placeOverlay changes its y and passes it back to
     * updateViewLayout.
     */
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Set by setOverlayEnabled; false keeps the overlay detached even during playback.
     */
    private var overlayEnabled = true

    /**
     * Must run before the overlay can be added, as it supplies the window manager and panel
     * parameters.
     */
    fun attachWindow(
        windowManager: WindowManager,
        layoutParams: WindowManager.LayoutParams,
        bottomBarHeight: Int
    ) {
        this.windowManagerRef = WeakReference(windowManager)
        this.layoutParams = layoutParams
        this.bottomBarHeight = bottomBarHeight
    }

    /**
     * Adds the view only if it has no parent yet, then schedules placement; a detach releases the
     * player and removes the view at once if added, so repeated calls never add or remove twice.
     */
    private fun attachToWindow(attach: Boolean) {
        if (attach) {
            if (parent == null) {
                layoutParams?.let { layoutParams ->
                    windowManagerRef?.get()?.let { windowManager ->
                        windowManager.addView(this, layoutParams)
                    }
                }
                // Placement must follow addView, because reposition returns early while parent is
                // null.
                reposition()
            }
        } else {
            mCollapsedPlayer?.release()
            if (parent != null) {
                windowManagerRef?.get()?.let { windowManager ->
                    windowManager.removeViewImmediate(this)
                }
            }
        }
    }

    /**
     * Hides the overlay, then posts placement after 200 ms in split-window mode or 100 ms
     * otherwise; nothing happens on EPD devices, for a dead activity or while detached.
     */
    private fun reposition() {
        val activity = context as? Activity
        if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
            if (parent == null) {
                return
            }

            visibility = View.GONE

            if (DeviceUtils.isInSSplitWindow(context)) {
                handler.postDelayed(repositionRunnable, 200)
            } else {
                handler.postDelayed(repositionRunnable, 100)
            }
        }

    }

    /**
     * Attaches exactly when overlayEnabled, activityResumed and DownloadQueue.isPlaying() all
     * hold; for example enabled and resumed but not playing gives false and removes the window.
     */
    private fun updateVisibility() {
        val activity = context as Activity?
        if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
            val shouldAttach = overlayEnabled && activityResumed && DownloadQueue.isPlaying()
            attachToWindow(shouldAttach)
        }
    }

    /**
     * Drops the insets listener set on resume but leaves the window attached; the player reset is
     * posted to run after the current message.
     */
    fun onActivityPaused(activity: Activity?) {
        if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
            Log.d(TAG, "onActivityPaused $activity")
            activityResumed = false
            activity.window?.decorView?.let {
                ViewCompat.setOnApplyWindowInsetsListener(it, null)
            }
            post {
                mCollapsedPlayer?.reset()
            }
        }
    }

    /**
     * The y above the bar depends on the overlay's height, so every size change triggers placement
     * again.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        reposition()
    }


    /**
     * Records the bottom inset, installs a listener that keeps it current and repositions, then
     * attaches or detaches by the usual conditions and shows or resets the player to match
     * playback.
     */
    fun onActivityResumed(activity: Activity?) {
        if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
            Log.d(TAG, "onActivityResumed $activity")
            activityResumed = true
            activity.window?.decorView?.rootWindowInsets?.let { insets ->
                systemBottomInset = insets.systemWindowInsetBottom
            }
            // Only moves an already attached overlay; a detached one is placed by attachToWindow
            // if updateVisibility adds it.
            reposition()
            activity.window?.decorView?.let {
                ViewCompat.setOnApplyWindowInsetsListener(it) { view, insets ->
                    systemBottomInset = insets.systemWindowInsetBottom
                    reposition()
                    ViewCompat.onApplyWindowInsets(view, insets)
                }
            }
            updateVisibility()
            if (DownloadQueue.isPlaying()) {
                mCollapsedPlayer?.show()
            } else {
                mCollapsedPlayer?.reset()
            }
        }
    }

    /**
     * Both branches end detached: finishing detaches directly, otherwise updateVisibility sees
     * activityResumed false.
     */
    fun onActivityStopped(activity: Activity?) {
        Log.d(TAG, "onActivityStopped $activity")
        if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed) {
            activityResumed = false
            if (activity.isFinishing) {
                attachToWindow(false)
            } else {
                updateVisibility()
            }
        }
    }

    fun setOverlayEnabled(value: Boolean) {
        this.overlayEnabled = value
        updateVisibility()
    }

    private fun onPlaybackStatusChanged(status: Int) {
        updateVisibility()
    }

    companion object {

        private const val TAG: String = "AudiobooksPlayerOverlay"

        private val readerActivities = setOf(
            "com.bn.nook.reader.activities.ReaderActivity",
            "com.bn.nook.reader.epub3.EPub3ReaderActivity",
            "com.bn.nook.drpreader.DRPReaderActivity",
            "com.lorvoro.app.wwreader.WWReaderActivity",
            "com.lorvoro.lib.newspaper.SectionListActivity",
            "com.lorvoro.lib.newspaper.EpdSectionListActivity",
        )

        /**
         * Only these activities get an overlay and a non-zero bar height, matched by component
         * class name.
         */
        private val bottomBarActivities = setOf(
            "com.lorvoro.lib.library.MainActivity",
            "com.lorvoro.lib.shop.V2.MixedResultsV2Activity",
            "com.lorvoro.lib.shop.V2.ResultsV2Activity",
            "com.lorvoro.lib.shop.WebStorefrontActivity",
            "com.lorvoro.lib.shop.V2.ShopMainV2Activity",
            "com.lorvoro.webapp.quickreads.QuickReadsActivity",
            "com.lorvoro.lib.shop.AudiobookStoreActivity",
            "com.lorvoro.app.profiles.ProfileV5Activity",
        )

        /**
         * Most recently created overlay, replaced by each createAndAttach and cleared when its own
         * activity stops while finishing.
         */
        private var instance: DorvaLia? = null
        fun setInstance(o: DorvaLia?) {
            instance = o
        }

        /**
         * Keyed by the string form of the activity's application window token; weak values so the
         * map alone keeps no overlay alive.
         */
        private val attachedOverlays: MutableMap<String, WeakReference<DorvaLia?>> =
            mutableMapOf()

        private fun computeBottomBarHeight(activity: Activity?): Int {
            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
                if (bottomBarActivities.contains(activity.componentName?.className)) {
                    return activity.resources.getDimensionPixelSize(R.dimen.nook_v5_bottom_bar_height)
                }
            }
            return 0
        }

        /**
         * Returns null for no token, no entry or a cleared reference; remove also deletes the
         * entry.
         */
        private fun findOverlay(activity: Activity?, remove: Boolean): DorvaLia? {
            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed) {
                val token = activity.window?.decorView?.applicationWindowToken

                return token?.let {
                    (if (remove) {
                        attachedOverlays.remove(it.toString())
                    } else {
                        attachedOverlays[it.toString()]
                    })?.get()
                }
            }

            return null
        }

        @SuppressLint("InflateParams")
        private fun createAndAttach(activity: Activity?) {
            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
                Log.d(TAG, "createAndAttachTo ${activity.componentName?.className}")

                setInstance(DorvaLia(activity))
                val token = activity.window?.decorView?.applicationWindowToken
                token?.let {
                    val windowManager = activity.windowManager ?: return
                    // Full width, wrap-content height, a panel tied to the activity window by
                    // token, not focusable so key input stays with the activity.
                    val params = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        0,
                        0,
                        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888
                    )
                    // Top-start gravity makes y a distance from the top, matching the bar position
                    // placeOverlay reads.
                    params.gravity = Gravity.TOP or Gravity.START
                    params.token = it

                    getInstance()?.attachWindow(
                        windowManager, params, computeBottomBarHeight(activity)
                    )

                    attachedOverlays[it.toString()] = WeakReference(getInstance())

                    // Runs the resume path at once so the new overlay attaches if playback is
                    // already running.
                    getInstance()?.onActivityResumed(activity)
                }
            }
        }

        private fun attachOrResume(activity: Activity) {
            val overlay = findOverlay(activity, false)
            if (overlay != null) {
                overlay.onActivityResumed(activity)
            } else {
                createAndAttach(activity)
            }
        }

        private fun updateLayout(
            windowManager: WindowManager?,
            overlay: DorvaLia,
            layoutParams: WindowManager.LayoutParams?
        ) {
            windowManager?.updateViewLayout(overlay, layoutParams)
        }

        /**
         * Shows the overlay only when the activity has a visible R.id.bottom_bar and sets y to its
         * top minus the overlay height; for example a bar top of 1800 px and a 120 px overlay give
         * y = 1680.
         */
        private fun placeOverlay(context: Context?, overlay: DorvaLia) {
            val activity: Activity? = context as Activity?

            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
                val windowManager = overlay.windowManagerRef?.get()
                val layoutParams: WindowManager.LayoutParams? = overlay.layoutParams
                val displayMetrics = DisplayMetrics()
                windowManager?.defaultDisplay?.getMetrics(displayMetrics)

                val barView = activity.findViewById<View>(R.id.bottom_bar)
                val location = IntArray(2)

                //check if bottombar is visible
                if (barView != null && barView.visibility == View.VISIBLE) {
                    overlay.visibility = View.VISIBLE

                    barView.getLocationInWindow(location)
                    layoutParams?.y = location[1] - overlay.height
                    layoutParams?.y = location[1] - overlay.height
                    Log.d(TAG, "" + location[1])

                    try {
                        activity.runOnUiThread {
                            updateLayout(windowManager, overlay, layoutParams)
                        }
                    } catch (e: Exception) {
                    }
                } else {
                    overlay.visibility = View.GONE
                }

            }
        }

        private fun repositionOverlay(activity: Activity) {
            findOverlay(activity, false)?.reposition()
        }

        fun getInstance(): DorvaLia? {
            return instance
        }

        /**
         * Reader activities only tell DownloadQueue a reader opened; bottom-bar activities get the
         * overlay posted on the decor view, after the current message.
         */
        fun onActivityCreated(activity: Activity?) {
            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
                if (readerActivities.contains(activity.componentName?.className)) {
                    DownloadQueue.onReaderOpened()
                } else if (bottomBarActivities.contains(activity.componentName?.className)) {
                    activity.window?.decorView?.post {
                        attachOrResume(activity)
                    }
                }
            }
        }

        fun onActivityResumed(activity: Activity?) {
            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
                // A return after a pause resumes the activity's overlay; after a stop, which
                // dropped it, a fresh one is attached.
                if (bottomBarActivities.contains(activity.componentName?.className)) {
                    activity.window?.decorView?.post {
                        attachOrResume(activity)
                    }
                }
            }
        }

        fun onActivityPaused(activity: Activity?) {
            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
                findOverlay(activity, false)?.onActivityPaused(activity)
            }
        }

        /**
         * Unregisters before forwarding the stop, so a later resume builds a fresh overlay; the
         * instance is cleared only for a finishing activity that owns it.
         */
        fun onActivityStopped(activity: Activity?) {
            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed) {
                findOverlay(activity, true)?.onActivityStopped(activity)
                if (activity.isFinishing && getInstance()?.context === activity) {
                    setInstance(null)
                }
            }
        }

        fun scheduleReposition(activity: Activity?) {
            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
                activity.window?.decorView?.post { repositionOverlay(activity) }
            }
        }

        /**
         * Hides the activity's overlay until it is next placed (a resume, a size or inset change).
         */
        fun hideOverlays(activity: Activity?) {
            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
                findOverlay(activity, false)?.visibility = View.GONE
            }
        }

        fun setOverlayEnabledFor(activity: Activity?, enabled: Boolean) {
            if (!EpdUtils.isEpd() && activity != null && !activity.isDestroyed && !activity.isFinishing) {
                findOverlay(activity, false)?.setOverlayEnabled(enabled)
            }
        }
    }

}
