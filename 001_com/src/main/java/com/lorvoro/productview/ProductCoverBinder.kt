package com.lorvoro.productview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvoro.app.lib.R.array as CoverSpecRes
import coil.ImageLoader
import coil.request.Disposable
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.target.Target
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.bn.nook.model.product.Product
import com.bn.nook.model.product.Products
import com.bn.nook.model.product.TaggedProduct
import com.bn.nook.util.AppSettingsUtils
import com.bn.nook.util.CommonLaunchUtils
import com.bn.nook.util.DeviceUtils
import com.lorvoro.util.AndroidUtils
import com.bn.nook.util.LaunchUtils
import android.util.LruCache
import com.bn.nook.widget.TriBox
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.lib.highlightsnotes.DBUtils
import com.lorvoro.lib.highlightsnotes.HighlightsAndNotesActivity
import com.lorvoro.usage.AnalyticsManager
import media.MediaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.provider.DownloadState
import app.provider.UpdateTracker
import sideload.DownloadManager
import com.lorvoro.app.lib.R.color as ColorRes
import com.lorvoro.app.lib.R.dimen as DimenRes
import com.lorvoro.app.lib.R.drawable as DrawableRes2
import com.lorvoro.app.lib.R.string as StringRes2
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.NoSuchElementException
import java.util.TimeZone
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * One instance keeps the state of the item it was last given. Every bindProductView and
 * bindViewHolder call overwrites that state, so a recycled instance simply follows whatever item
 * was bound most recently.
 */
class ProductCoverBinder {
    /**
     * Set from the isEqual argument of bindProductView. It is then passed as the verbose flag to
     * describe, bindTitle and bindCoverImage. There it picks the stack name with a count and adds
     * the narrator to the author text. It does not decide whether the check box is visible.
     */
    private var showCheckBox = false
    /**
     * Null means no selection state. bindAudioVisibility shows the audio view only while this is
     * null, and bindCheckBox treats null as UNCHECKED. isChecked, however, reports true for null,
     * because it only compares against UNCHECKED.
     */
    private var checkState: TriBox.CheckState? = null
    private var productItem: BadgeInfo? = null
    /**
     * Handle for the cover request started by the last applyViews. bindViewHolder cancels it
     * before posting a new bind. For a Coil request this disposes the request; for a stack
     * composite it only sets a flag that the background work checks before loading its result.
     */
    private var pendingLoad: CancelHandle? = null
    /**
     * Built lazily from the cover view's size on the first drawRing call and reused after that.
     * progressBitmap and progressCanvas are created together, as a square of canvasSize pixels,
     * and are erased and redrawn on each update.
     */
    private var progressPaints: ProgressRingPaints? = null
    private var progressBitmap: Bitmap? = null
    private var progressCanvas: Canvas? = null
    /**
     * Percentage last drawn into the ring. drawRing returns early when asked for the same value.
     * Hiding the overlay resets this to PROGRESS_UNSET (-1), so the next value, including 0, is
     * drawn again.
     */
    private var lastProgress = PROGRESS_UNSET
    /**
     * The cover and progress references are replaced by bindViewHolder. The status text and icon
     * references are replaced by bindPlaceholder and bindCover. refreshCover reads the latter pair
     * to decide which status binding to repeat.
     */
    private var coverViewRef = WeakReference<ImageView>(null)
    private var statusTextRef = WeakReference<TextView>(null)
    private var progressViewRef = WeakReference<ImageView>(null)
    private var statusIconRef = WeakReference<ImageView>(null)

    /**
     * Each callback ignores the ean it receives and posts to the progress view's thread, so every
     * view change happens there. If the progress view reference is empty or its view has been
     * collected, the event is dropped.
     */
    private val downloadListener = object : UpdateTracker() {
        override fun onProgress(ean: String, progress: Int) {
            progressViewRef.get()?.post { refreshAll() }
        }

        override fun onStateUpdate(ean: String, state: DownloadState) {
            progressViewRef.get()?.post { handleState(state) }
        }

        override fun onStateChanged(ean: String, state: DownloadState) {
            progressViewRef.get()?.post { handleState(state) }
        }

        // Maps a download state to overlay visibility, ring drawing and a status-badge refresh.
        // States not listed here change nothing.
        private fun handleState(state: DownloadState) {
            when (state) {
                // A new request shows the overlay with an empty ring at 0%. If lastProgress is
                // already 0, drawRing skips the redraw.
                DownloadState.DOWNLOAD_REQUESTED,
                DownloadState.PURCHASE_REQUESTED -> {
                    setOverlayVisible(true)
                    drawRing(0, paused = false, showPlay = false)
                    refreshCover()
                }

                // While downloading, the percentage comes from the download manager's stored
                // progress for each ean, not from the callback's arguments.
                DownloadState.DOWNLOADING -> {
                    setOverlayVisible(true)
                    refreshAll()
                    refreshCover()
                }

                // Extracting leaves the ring as it is and only rebinds the status badge.
                DownloadState.EXTRACTING ->
                    refreshCover()

                // Finished, failed, cancelled, paused and part-completed states all hide the
                // overlay. Hiding also clears the ring bitmap and resets lastProgress, so a later
                // download starts drawing from scratch.
                DownloadState.DOWNLOAD_SUCCEEDED,
                DownloadState.PURCHASE_FAILED,
                DownloadState.DOWNLOAD_FAILED,
                DownloadState.DOWNLOAD_CANCELLED,
                DownloadState.DOWNLOAD_PAUSE,
                DownloadState.DOWNLOAD_PART_COMPLETED -> {
                    setOverlayVisible(false)
                    refreshCover()
                }

                else -> {}
            }
        }

        // Walks every ean of the bound product and asks the download manager for its state. All
        // matching eans draw into the same bitmap, so for a product with several eans the ring
        // shows the last one drawn. Nothing is drawn when no product is bound or getEans returns
        // null.
        private fun refreshAll() {
            val product = getProduct()
            product?.getEans()?.forEach { ean ->
                when (downloadManager.getState(ean)) {
                    DownloadState.DOWNLOAD_REQUESTED ->
                        drawRing(0, paused = false, showPlay = downloadManager.isPlayable(ean))
                    DownloadState.DOWNLOADING ->
                        drawRing(downloadManager.getProgress(ean), paused = false, showPlay = downloadManager.isPlayable(ean))
                    // A paused download keeps its ring at the stored progress and never shows the
                    // play text.
                    DownloadState.DOWNLOAD_PAUSE ->
                        drawRing(downloadManager.getProgress(ean), paused = true, showPlay = false)
                    else -> {}
                }
            }
        }

        // Repeats whichever status binding ran last. bindPlaceholder clears the icon reference, so
        // an empty icon reference means the text-only variant. If no status text view was ever
        // bound, nothing happens.
        private fun refreshCover() {
            val statusView = statusTextRef.get() ?: return
            val statusIcon = statusIconRef.get()
            if (statusIcon == null) {
                bindPlaceholder(statusView)
            } else {
                bindCover(statusView, statusIcon)
            }
        }

        // applyViews calls this with false on every bind so that a recycled cell starts without a
        // ring. Showing the overlay dims the cover to 0.7 alpha, the same value applyCheckState
        // uses. INVISIBLE keeps the progress view's layout space.
        fun setOverlayVisible(visible: Boolean) {
            val progressView = progressViewRef.get() ?: return
            val coverView = coverViewRef.get()
            if (visible) {
                progressView.visibility = View.VISIBLE
                coverView?.alpha = 0.7f
            } else {
                progressView.setImageBitmap(null)
                lastProgress = PROGRESS_UNSET
                progressView.visibility = View.INVISIBLE
                coverView?.alpha = 1.0f
            }
        }

        // Draws a filled disc, a centred label and a clockwise arc into the reused bitmap. If the
        // cover is not measured yet, createProgressPaints returns null. The method then returns
        // before lastProgress is set, so the next call tries again. Example: progress 45 sweeps 45
        // × 3.6 = 162 degrees, starting at −90 degrees (the top).
        private fun drawRing(progress: Int, paused: Boolean, showPlay: Boolean) {
            if (lastProgress == progress) {
                return
            }
            val paints = progressPaints ?: createProgressPaints(coverViewRef.get())
                .also { progressPaints = it } ?: return
            val progressView = progressViewRef.get() ?: return
            lastProgress = progress
            // The bitmap is allocated once, at the size from the first successful paints, and only
            // erased to transparent on later draws.
            if (progressBitmap == null) {
                val bitmap = Bitmap.createBitmap(
                    paints.canvasSize,
                    paints.canvasSize,
                    Bitmap.Config.ARGB_8888
                )
                progressBitmap = bitmap
                progressCanvas = Canvas(bitmap)
            } else {
                progressBitmap?.eraseColor(Color.TRANSPARENT)
            }
            val rect = Rect()
            rect.set(0, 0, paints.canvasSize, paints.canvasSize)
            val cx = rect.centerX().toFloat()
            val cy = rect.centerY().toFloat()
            progressCanvas?.drawCircle(cx, cy, paints.radius.toFloat(), paints.circlePaint)
            // On EPD devices a 1 px black outline is stroked around the disc.
            if (EpdUtils.isEpdDevice()) {
                progressCanvas?.drawCircle(cx, cy, paints.radius.toFloat(), paints.epdCircleBorderPaint)
            }
            val textRect = Rect()
            // getTextBounds measures the glyph relative to the baseline, so the centre of the "8"
            // is negative. Example: top −20 and bottom 0 give centerY −10. Drawing the percentage
            // at cy − (−10) puts the baseline 10 px below centre, so the digits span cy−10 to
            // cy+10.
            paints.textPaint.getTextBounds("8", 0, 1, textRect)
            val product = getProduct()
            // The two-line label is drawn only for an audiobook with showPlay set. With centerY
            // −10, integer division places the "tap to" baseline at cy − 5 and the "play" baseline
            // at cy + 30, so the first line sits above the second.
            if (product != null && product.isAudiobook() && showPlay) {
                val tapText = progressView.context.getString(StringRes2.btn_tap_to)
                val playText = progressView.context.getString(StringRes2.btn_play)
                progressCanvas?.drawText(
                    tapText,
                    cx,
                    cy + textRect.centerY() / 2,
                    paints.textPaint
                )
                progressCanvas?.drawText(
                    playText,
                    cx,
                    cy - textRect.centerY() * 3,
                    paints.textPaint
                )
            } else {
                progressCanvas?.drawText(
                    "$progress%",
                    cx,
                    cy - textRect.centerY(),
                    paints.textPaint
                )
            }
            // The sweep goes from 0 to 360 degrees as progress runs from 0 to 100. The round cap
            // makes a small progress show as a dot rather than nothing.
            progressCanvas?.drawArc(
                paints.arcRect,
                -90f,
                progress * 3.6f,
                false,
                paints.arcPaint
            )
            progressView.setImageBitmap(progressBitmap)
        }
    }

    constructor()

    /**
     * Stores the item and its check state and sets the accessibility description when productView
     * is a View. applyViews reads productItem only when its posted task runs, so the item stored
     * at that moment is the one that gets loaded.
     */
    fun bindProductView(
        productView: SelectableProduct,
        productItem: BadgeInfo?,
        checked: TriBox.CheckState?,
        isEqual: Boolean = false
    ) {
        this.productItem = productItem
        checkState = checked
        showCheckBox = isEqual
        (productView as? View)?.let {
            it.contentDescription = describe(it.context, isEqual, productItem)
        }
    }

    /**
     * Null when no item is bound or the item carries no product. Callers such as onCoverClicked
     * branch on this.
     */
    fun getProduct(): Product? = productItem?.getProduct()

    /**
     * Any state other than UNCHECKED counts as checked, including a partial state and null.
     */
    val isChecked: Boolean
        get() = checkState != TriBox.CheckState.UNCHECKED

    /**
     * Packs the separate views into ProductViews. Every argument may be null, and each helper
     * skips the views it is not given.
     */
    fun bindViews(
        cover: ImageView?,
        coverLine: View?,
        textView: TextView?,
        actionBadgeView: TextView?,
        progressView: ImageView?,
        checkBox: TriBox? = null,
        badgeView: View? = null
    ) {
        bindViewHolder(
            ProductViews(
                cover,
                coverLine,
                textView,
                actionBadgeView,
                progressView,
                checkBox,
                badgeView
            )
        )
    }

    /**
     * Swaps the weak references first, so download callbacks stop touching the old views at once.
     * Next it cancels the previous cover load, then posts applyViews to the cover view's queue.
     * With a null cover view nothing is posted, so neither a cover load nor listener registration
     * happens.
     */
    fun bindViewHolder(views: ProductViews) {
        coverViewRef = WeakReference(views.coverView)
        progressViewRef = WeakReference(views.downloadProgressView)
        pendingLoad?.cancel()
        views.coverView?.post { applyViews(views) }
    }

    /**
     * Order matters: the cover load starts, the listener is reset, then the overlay is hidden.
     * Only after that, and only for a single product that is not sideloaded, are the product's
     * eans passed to markChanged and the listener added. Stacks and sideloaded items never
     * register for download events here.
     */
    private fun applyViews(views: ProductViews) {
        pendingLoad = bindCoverImage(views, showCheckBox, productItem)
        downloadListener.reset()
        downloadListener.setOverlayVisible(false)
        val product = getProduct()
        if (product != null && !product.isStack() && !product.isSideloaded()) {
            // When getEans returns null, an empty array is spread, so markChanged gets no
            // arguments.
            downloadListener.markChanged(*(product.getEans() ?: emptyArray()))
            downloadManager.addListener(downloadListener)
        }
    }

    /**
     * Connects the download manager with this listener, then adds it. stopListening only removes
     * the listener; nothing here disconnects.
     */
    fun startListening() {
        downloadManager.connect(NookApplication.getContext(), downloadListener)
        downloadManager.addListener(downloadListener)
    }

    fun stopListening() {
        downloadManager.removeListener(downloadListener)
    }

    /**
     * Binds the text-only status badge and clears the icon reference, so a later refreshCover
     * repeats this variant.
     */
    fun bindPlaceholder(placeholderView: TextView?) {
        statusTextRef = WeakReference(placeholderView)
        statusIconRef = WeakReference(null)
        bindStatusBadge(placeholderView, productItem)
    }

    /**
     * Binds the icon variant and stores both views, so a later refreshCover repeats this variant.
     */
    fun bindCover(placeholderView: TextView?, cover: ImageView?) {
        statusTextRef = WeakReference(placeholderView)
        statusIconRef = WeakReference(cover)
        bindStatusIcon(placeholderView, cover, productItem)
    }

    fun setCoverClickListener(cover: ImageView?) {
        cover?.setOnClickListener { onCoverClicked(it) }
    }

    /**
     * Decision order for a tap: with no product, open the library. For an item that is neither
     * downloading nor requested, the checks run in this order: not in locker opens details,
     * part-downloaded triggers a redownload, a downloadable item not yet downloaded gets a
     * download path, and anything else launches. For a download in progress, an audiobook opens
     * the player and other items get a resume intent.
     */
    private fun onCoverClicked(view: View) {
        if (getProduct() == null) {
            try {
                CommonLaunchUtils.openLibraryDefault(NookApplication.getContext())
            } catch (e: Exception) {
                Log.e(TAG, "not able to launch library: $e")
            }
            return
        }
        // getLocalFilePath may throw NoSuchElementException. That case is logged and treated as no
        // path, which skips the download branch and falls through to launching.
        val backgroundPath = try {
            getProduct()!!.getLocalFilePath()
        } catch (e: NoSuchElementException) {
            Log.d(TAG, "Maybe it is a recommend book", e)
            null
        }

        if (!getProduct()!!.isDownloading() && !getProduct()!!.isDownloadRequested()) {
            if (!getProduct()!!.isInLocker()) {
                LaunchUtils.showProductDetailsFromUri(
                    NookApplication.getContext(),
                    getProduct()!!.getEan(),
                    null
                )
                return
            }

            if (getProduct()!!.isPartDownloaded()) {
                Products.triggerRedownload(
                    NookApplication.getContext(),
                    getProduct()!!.getEan(),
                    getProduct()
                )
                return
            }

            // All three conditions are needed to start a download. Without a local file path, the
            // tap launches the product instead.
            if (backgroundPath != null &&
                getProduct()!!.isUserDownloadable(NookApplication.getContext()) &&
                !getProduct()!!.isDownloaded()
            ) {
                // The cellular restriction is checked before either download path. When it
                // applies, a dialog is shown and no download or playback starts.
                if (AppSettingsUtils.isCellularRestricted(NookApplication.getContext())) {
                    AppSettingsUtils.showCellularOffDialog(NookApplication.getContext())
                    return
                }
                // An audiobook with a network connection opens the player instead of downloading.
                // Without one, a plain download is triggered with no confirmation. Other item
                // types use the confirm variant.
                if (getProduct()!!.isAudiobook()) {
                    if (AppSettingsUtils.isNetworkAvailable(NookApplication.getContext())) {
                        openAudioProduct(getProduct()!!)
                        return
                    }
                    Products.triggerDownload(
                        NookApplication.getContext(),
                        getProduct()!!.getEan(),
                        getProduct()
                    )
                    return
                }
                Products.triggerDownloadWithUserConfirm(
                    NookApplication.getContext(),
                    getProduct()!!.getEan(),
                    getProduct()
                )
                return
            }

            Log.d(TAG, "Cover clicked - launching product")
            LaunchUtils.launchProduct2(NookApplication.getContext(), getProduct())
            // The usage report is made only on this launch path, not for downloads, details or
            // playback.
            AnalyticsManager.reportYourNookToday(true, "Active Shelf")
            return
        }

        // During a download, an audiobook opens only if the network is up or the manager says it
        // is already playable. Otherwise the tap does nothing.
        if (getProduct()!!.isAudiobook()) {
            val isPlayable = DownloadManager.getInstance()
                .isPlayable(getProduct()!!.getEan())
            if (AppSettingsUtils.isNetworkAvailable(NookApplication.getContext()) || isPlayable) {
                openAudioProduct(getProduct()!!)
            }
        } else {
            Products.sendResumeDownloadIntent(
                NookApplication.getContext(),
                getProduct()!!.getEan()
            )
        }
    }

    /**
     * Playback needs an available listening device. Otherwise a no-audio-output dialog is shown,
     * if one is created.
     */
    private fun openAudioProduct(product: Product) {
        if (AppSettingsUtils.isListeningDeviceAvailable(NookApplication.getContext())) {
            Products.playAudiobook(
                NookApplication.getContext(),
                Products.newParcelableLockerProduct(
                    NookApplication.getContext(),
                    product.getEan()
                )
            )
        } else {
            val dialog = AppSettingsUtils.createNoAudioOutputDialog(NookApplication.getContext())
            Log.e(TAG, " No Audio Output available to Open")
            dialog?.show()
        }
    }

    /**
     * Shows the cached annotation count at once and starts a background query for the current one.
     */
    fun bindDownloadBadge(view: View?, textView: TextView?) {
        bindDownloadCount(view, textView, getProduct())
    }

    fun bindDescription(view: TextView?) {
        bindDescription(view, getProduct())
    }

    /**
     * Any non-null check state hides the view, whatever the product is. Otherwise only a single,
     * non-stack product shows it.
     */
    fun bindAudioVisibility(view: View?) {
        if (checkState != null) {
            view?.visibility = View.GONE
            return
        }
        bindAudioVisibility(view, productItem)
    }

    fun bindAudiobookLabel(view: TextView?) {
        bindLabel(view, getProduct())
    }

    fun bindDownloadProgress(progView: ProgressBar?, view: TextView?, showDate: Boolean) {
        bindProgress(progView, view, showDate, productItem)
    }

    fun bindTitle(view: TextView?) {
        bindTitle(view, showCheckBox, productItem)
    }

    /**
     * Uses the same text as the accessibility description set in bindProductView.
     */
    fun bindCaption(view: TextView?) {
        if (view != null) {
            view.text = describe(view.context, showCheckBox, productItem)
        }
    }

    fun bindStatusLabel(view: TextView?) {
        bindStatus(view, productItem)
    }

    fun bindTypeIcons(typeView: ImageView?, audioView: ImageView?) {
        bindTypeIcons(typeView, audioView, getProduct())
    }

    fun bindTypeText(textView: TextView?) {
        bindTypeText(textView, getProduct())
    }

    /**
     * A null state is shown as UNCHECKED.
     */
    fun bindCheckBox(checkBox: TriBox?, view: ImageView?) {
        applyCheckState(checkBox, view, checkState ?: TriBox.CheckState.UNCHECKED)
    }

    /**
     * Produces only CHECKED or UNCHECKED. Any other tri-state value can come only through
     * bindProductView.
     */
    fun setChecked(isChecked: Boolean) {
        checkState = if (isChecked) TriBox.CheckState.CHECKED else TriBox.CheckState.UNCHECKED
    }

    /**
     * View slots for one cell. Any slot may be null; each bind and layout helper checks its own
     * view and skips it when missing.
     */
    class ProductViews(
        val coverView: ImageView?,
        val coverBorderView: View?,
        val placeholderTextView: TextView?,
        val actionBadgeView: TextView?,
        val downloadProgressView: ImageView?,
        val checkBox: TriBox?,
        val badgeView: View?
    )

    /**
     * Plain handle used for stack composition and for waiting on another bind. Cancelling only
     * sets a flag: work already running carries on and only skips loading its final result.
     */
    open class CancelHandle {
        private var cancelled = false
        open fun cancel() {
            cancelled = true
        }

        open fun isCancelled(): Boolean = cancelled
    }

    /**
     * Wraps a Coil request, so cancelling disposes the request and isCancelled reports its
     * disposed state.
     */
    class DisposableHandle(
        private val mDisposable: Disposable
    ) : CancelHandle() {
        override fun cancel() {
            mDisposable.dispose()
        }

        override fun isCancelled(): Boolean = mDisposable.isDisposed
    }

    companion object {
        private const val TAG = "ProductViewModel"
        private const val PROGRESS_UNSET = -1
        /**
         * Annotation count queries go to this single background thread, so they run one at a time
         * and never on the main thread.
         */
        private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        /**
         * Built from the application context on first use and shared by every binder, both for
         * enqueued cover loads and for the blocking loads in composeCover.
         */
        private val imageLoader: ImageLoader by lazy {
            val context = NookApplication.getContext()
            ImageLoader.Builder(context).build()
        }

        /**
         * Maps an ean to its last annotation count, holding up to 512 entries. A null ean is
         * stored under the empty key. bindDownloadCount reads it to show a count before the
         * background query finishes.
         */
        private val bitmapCache = LruCache<String, Int>(512)
        /**
         * Absolute paths of stack composites being rendered right now. Every access synchronizes
         * on the set itself, because reads happen on the main thread and removals on background
         * threads.
         */
        private val pendingFiles = LinkedHashSet<String>()
        private val downloadManager = DownloadManager.getInstance()
        /**
         * Completion dates are formatted in GMT, not the device's time zone.
         */
        private val dateFormat = SimpleDateFormat("MM/dd/yy", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

        /**
         * Size thresholds and spec strings come in pairs, one pair for color screens and one for
         * monochrome EPD screens. selectSizeSpec uses a pair only when both arrays have the same
         * length.
         */
        private val bestColorSizes: IntArray by lazy {
            NookApplication.getContext().resources
                .getIntArray(CoverSpecRes.best_color_cover_spec_size)
        }

        private val bestColorSpecs: Array<String> by lazy {
            NookApplication.getContext().resources
                .getStringArray(CoverSpecRes.best_color_cover_spec_string)
        }

        private val bestMonoSizes: IntArray by lazy {
            NookApplication.getContext().resources
                .getIntArray(CoverSpecRes.best_mono_cover_spec_size)
        }

        private val bestMonoSpecs: Array<String> by lazy {
            NookApplication.getContext().resources
                .getStringArray(CoverSpecRes.best_mono_cover_spec_string)
        }

        /**
         * Derives the ring geometry from the cover view. Example: 300×450 with a 10 px margin
         * gives min(300−20, 450−10)/3 = 93 for the radius and 93/15 = 6 for the ring width. The
         * canvas is (93+6)×2 = 198, the inset 18, the arc rectangle 18 to 180, and the text size
         * 198/5 = 39. Returns null for a null or unmeasured view.
         */
        private fun createProgressPaints(view: ImageView?): ProgressRingPaints? {
            if (view == null) {
                return null
            }
            val width = view.width
            val height = view.height
            if (width == 0 || height == 0) {
                return null
            }
            val margin = view.context.resources
                .getDimensionPixelSize(DimenRes.bbv_default_cover_margin)
            // The margin is subtracted twice from the width but only once from the height.
            val radius = min(width - margin * 2, height - margin) / 3
            val ringWidth = radius / 15
            val canvasSize = (radius + ringWidth) * 2
            val inset = ringWidth * 3
            val arcRect = RectF(
                inset.toFloat(),
                inset.toFloat(),
                (canvasSize - inset).toFloat(),
                (canvasSize - inset).toFloat()
            )
            val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            circlePaint.style = Paint.Style.FILL
            circlePaint.color = ContextCompat.getColor(view.context, ColorRes.download_circle_color)
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            borderPaint.style = Paint.Style.STROKE
            borderPaint.color = Color.BLACK
            borderPaint.strokeWidth = 1.0f
            val textColor = ContextCompat.getColor(view.context, ColorRes.download_progress_text)
            val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            textPaint.style = Paint.Style.FILL
            textPaint.color = textColor
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.textSize = (canvasSize / 5).toFloat()
            val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            arcPaint.style = Paint.Style.STROKE
            arcPaint.color = textColor
            arcPaint.strokeWidth = ringWidth.toFloat()
            arcPaint.strokeCap = Paint.Cap.ROUND
            return ProgressRingPaints(radius, canvasSize, arcRect, circlePaint, borderPaint, textPaint, arcPaint)
        }

        /**
         * For a stack, uses the latest last-access time among its non-null children. If that time,
         * or a single item's own time, is 0, the current time is used.
         */
        private fun completionDate(product: Product): Date {
            if (product.isStack()) {
                val count = product.getStackCount()
                var latest = 0L
                for (index in 0 until count) {
                    val child = product.getStackItem(index)
                    if (child != null) {
                        latest = max(child.getDateLastAccessed(), latest)
                    }
                }
                return Date(if (latest == 0L) System.currentTimeMillis() else latest)
            }
            val time = product.getDateLastAccessed()
            return Date(if (time == 0L) System.currentTimeMillis() else time)
        }

        /**
         * Stack checks come first, then product type codes, then the audiobook, book and
         * sideloaded flags. The first match wins, and a null product gets the generic artwork.
         */
        @DrawableRes
        private fun placeholderResource(product: Product?): Int {
            if (product != null) {
                val type = product.getProductType()
                return when {
                    product.isStack() ->
                        if (product.isShelfStack()) DrawableRes2.bn_content_default_shelves
                        else DrawableRes2.bn_content_default_stacks
                    type == 4 -> DrawableRes2.bn_content_default_app
                    type == 6 || type == 5 -> DrawableRes2.bn_content_default_tv
                    type == 2 || type == 3 -> DrawableRes2.bn_content_default_cover_magazine
                    product.isAudiobook() -> DrawableRes2.bn_content_default_audiobook
                    product.isBook() -> DrawableRes2.bn_content_default_ebook
                    product.isSideloaded() -> DrawableRes2.bn_content_default_ebook
                    else -> DrawableRes2.bn_content_default
                }
            }
            return DrawableRes2.bn_content_default
        }

        /**
         * Text used for the accessibility description, the caption and the placeholder. A
         * non-product item uses its own title, or "" when none is present. A verbose stack
         * includes its count, and a grouped tagged product reads "group: title".
         */
        private fun describe(context: Context, verbose: Boolean, item: BadgeInfo?): String {
            val product = item?.getProduct()
            return if (product == null) {
                item?.getNonProductTitle()?.toString() ?: ""
            } else if (product.isStack()) {
                if (verbose) {
                    product.getStackNameWithCount(context, true)
                } else {
                    product.getStackName(context)
                }
            } else if (isGroupedProduct(product)) {
                "${(product as TaggedProduct).getGroupTitle()}: ${product.getTitle()}"
            } else {
                product.getTitle()
            }
        }

        // true when a stack holds both audiobooks and other books
        private fun isMixedStack(product: Product): Boolean {
            if (!product.isStack()) {
                return false
            }
            val count = product.getStackCount()
            var hasBook = false
            var hasAudiobook = false
            for (index in 0 until count) {
                val child = product.getStackItem(index) ?: continue
                if (child.isAudiobook()) {
                    hasAudiobook = true
                } else {
                    hasBook = true
                }
                if (hasBook && hasAudiobook) {
                    return true
                }
            }
            return false
        }

        /**
         * Clears the old drawable, hides the placeholder text and schedules a 100 ms fallback
         * before choosing a load. Stacks go to loadStackCovers; other products resolve one cover
         * location. Returns null when no request was enqueued, although the fallback still runs.
         * Returns before scheduling anything when the view, context, item or product is missing.
         */
        private fun bindCoverImage(views: ProductViews, verbose: Boolean, badgeInfo: BadgeInfo?): CancelHandle? {
            val cover = views.coverView ?: return null
            val context = cover.context ?: return null
            if (badgeInfo == null) {
                return null
            }
            val product = badgeInfo.getProduct() ?: return null
            val caption = describe(context, verbose, badgeInfo)
            cover.contentDescription = caption
            cover.setImageDrawable(null)

            views.placeholderTextView?.visibility = View.GONE
            // show the default artwork when no cover arrived in time
            cover.postDelayed({
                // Still no drawable means the load has not finished, failed, or never started. The
                // type artwork is tinted white on non-EPD screens. A later successful load clears
                // that tint.
                if (cover.drawable == null) {
                    views.placeholderTextView?.visibility = View.VISIBLE
                    cover.setImageResource(placeholderResource(product))
                    if (!EpdUtils.isEpdDevice()) {
                        cover.setColorFilter(
                            ContextCompat.getColor(context, ColorRes.white)
                        )
                    }
                    layoutOverlays(views)
                }
            }, 100L)

            views.coverBorderView?.visibility = View.GONE
            views.placeholderTextView?.text = caption

            if (product.isStack()) {
                return loadStackCovers(views, badgeInfo)
            }
            val coverLocation = resolveCover(cover, badgeInfo) ?: return null
            val resolvedCoverLocation =
                if (coverLocation.startsWith("/")) "file://$coverLocation" else coverLocation
            val imageRequest = ImageRequest.Builder(context)
                .data(resolvedCoverLocation)
                .target(object : Target {
                    override fun onSuccess(result: Drawable) {
                        val coverView = views.coverView ?: return
                        coverView.clearColorFilter()
                        coverView.setImageDrawable(result)
                        views.placeholderTextView?.visibility = View.GONE
                        layoutOverlays(views)
                    }
                })
                .build()
            return DisposableHandle(imageLoader.enqueue(imageRequest))
        }

        /**
         * Builds or reuses a cached composite made from the first covers of a stack. Shelf stacks
         * are keyed by shelf id and other stacks by ean; with no id, nothing is loaded. When too
         * few covers resolve, this returns null and only the 100 ms fallback artwork appears.
         */
        private fun loadStackCovers(views: ProductViews, badgeInfo: BadgeInfo?): CancelHandle? {
            val cover = views.coverView ?: return null
            val context = cover.context ?: return null
            if (badgeInfo == null) {
                return null
            }
            val product = badgeInfo.getProduct() ?: return null
            val coverId = if (product.isShelfStack()) product.getShelfId() else product.getEan()
            if (coverId.isNullOrEmpty()) {
                return null
            }
            val covers = ArrayList<String>()
            // Only the first three children are considered. Example: a five-item stack with one
            // unresolved cover among the first three yields two covers, which is enough for an
            // ordinary stack.
            val count = min(3, product.getStackCount())
            for (index in 0 until count) {
                val child = product.getStackItem(index) ?: continue
                val coverSource = BadgeInfo.Builder().create(child)
                val coverLocation = resolveCover(cover, coverSource)
                if (!coverLocation.isNullOrEmpty()) {
                    covers.add(coverLocation)
                }
            }
            // A shelf stack needs one usable cover and any other stack needs two.
            val requiredCount = if (product.isShelfStack()) 1 else 2
            if (covers.size < requiredCount) {
                return null
            }

            val spec = CoverRenderer.StackInfo(coverId, covers)
            val cachedFile = File(context.cacheDir, spec.cacheFileName)
            val shape = if (product.isShelfStack()) CoverRenderer.StackStyle.RECTANGLE else CoverRenderer.StackStyle.ROTATE

            var handle: CancelHandle? = null
            // Missing file that no bind is rendering yet: older composites with the same id
            // prefix are removed, the path is marked pending, and rendering starts in the background.
            if (!cachedFile.exists() && synchronized(pendingFiles) { !pendingFiles.contains(cachedFile.absolutePath) }) {
                CoverRenderer.clearCacheWithPrefix(context, spec.getIdPrefix())
                val composeHandle = CancelHandle()
                handle = composeHandle
                synchronized(pendingFiles) { pendingFiles.add(cachedFile.absolutePath) }
                // Rendering runs on Dispatchers.Default in a fresh scope. The returned handle only
                // lets composeCover skip loading the result; it does not stop the rendering.
                CoroutineScope(Dispatchers.Default).launch {
                    composeCover(composeHandle, views, shape, cachedFile.absolutePath, covers)
                }
            } else if (synchronized(pendingFiles) { !pendingFiles.contains(cachedFile.absolutePath) }) {
                // The file exists and nobody is rendering it, so it is loaded directly.
                handle = loadFileCover(views, cachedFile)
            } else {
                // Another bind is still rendering this file: its result is loaded once saved.
                val waitHandle = CancelHandle()
                handle = waitHandle
                CoroutineScope(Dispatchers.Default).launch {
                    // Polls every 100 ms until the path leaves pendingFiles or this bind is
                    // cancelled. Then, if still not cancelled, it loads the file on the main
                    // thread.
                    while (!waitHandle.isCancelled() && synchronized(pendingFiles) { pendingFiles.contains(cachedFile.absolutePath) }) {
                        delay(100)
                    }
                    if (!waitHandle.isCancelled()) {
                        withContext(Dispatchers.Main) { loadFileCover(views, cachedFile) }
                    }
                }
            }
            return handle
        }

        /**
         * Runs on the single-thread dispatcher and sums highlight rows over a stack's non-null
         * children, or counts the single product's rows. Back on the main thread, the badge is
         * updated only while the text view's tag still equals this product's ean. A cell rebound
         * to another product in the meantime is left alone.
         */
        private suspend fun fetchCount(view: View?, textView: TextView?, product: Product?) {
            val context = textView?.context ?: return
            if (product == null) {
                return
            }
            val count: Int
            if (product.isStack()) {
                val size = product.getStackCount()
                var total = 0
                for (index in 0 until size) {
                    val child = product.getStackItem(index)
                    if (child != null) {
                        total += annotationCount(context, child.getEan())
                    }
                }
                count = total
            } else {
                count = annotationCount(context, product.getEan())
            }
            withContext(Dispatchers.Main) {
                if (textView?.tag == product.getEan()) {
                    updateCountBadge(view, textView, product.getEan() ?: "", count)
                }
            }
        }

        /**
         * Asks BadgeIcon for a badge. With none, the view is hidden and null is returned.
         * STACK_COUNT shows the stack size, or "?" when there is no product; every other badge
         * shows no text over its background.
         */
        private fun bindStatusBadge(view: TextView?, badgeInfo: BadgeInfo?): BadgeIcon? {
            if (view == null) {
                return null
            }
            val badge = BadgeIcon.fromBadgeInfo(view.context, badgeInfo)
            if (badge == null) {
                view.visibility = View.GONE
                return null
            }
            view.visibility = View.VISIBLE
            view.setBackgroundResource(badge.drawableId)
            view.text = when (badge) {
                BadgeIcon.STACK_COUNT ->
                    badgeInfo?.getProduct()?.getStackCount()?.toString() ?: "?"
                else -> ""
            }
            view.setOnClickListener { onBadgeClicked(badge, badgeInfo, view) }
            // Setting the click listener makes the view clickable. This line must come after it,
            // so that only CLEAR_DOWNLOAD stays tappable.
            view.isClickable = badge == BadgeIcon.CLEAR_DOWNLOAD
            return badge
        }

        /**
         * DOWNLOAD and ARCHIVED badges move into the image icon, and the text badge is hidden.
         * Other badges hide the icon and leave the text badge as bindStatusBadge set it. Inside
         * HighlightsAndNotesActivity the icon always shows; elsewhere an archived banner or badge
         * hides it.
         */
        private fun bindStatusIcon(view: TextView?, icon: ImageView?, badgeInfo: BadgeInfo?) {
            val badge = bindStatusBadge(view, badgeInfo)
            val iconRes: Int? = when (badge) {
                BadgeIcon.DOWNLOAD -> {
                    icon?.contentDescription = "download"
                    DrawableRes2.ic_product_download_new
                }
                BadgeIcon.ARCHIVED -> {
                    icon?.contentDescription = "archived"
                    DrawableRes2.ic_archived
                }
                else -> null
            }
            if (iconRes == null) {
                icon?.visibility = View.GONE
                return
            }
            icon?.setImageResource(iconRes)
            val banner = BadgeType.fromBadgeInfo(badgeInfo)
            if (view != null && view.context != null && view.context is HighlightsAndNotesActivity) {
                icon?.visibility = View.VISIBLE
            } else {
                icon?.visibility =
                    if (banner == BadgeType.ARCHIVED || badge == BadgeIcon.ARCHIVED) View.GONE else View.VISIBLE
            }
            view?.visibility = View.GONE
        }

        /**
         * Only CLEAR_DOWNLOAD reacts. For an audiobook it sends a cancel intent; for anything else
         * it sends a resume intent, with a null ean when there is no product.
         */
        private fun onBadgeClicked(badge: BadgeIcon, badgeInfo: BadgeInfo?, view: TextView) {
            if (badge == BadgeIcon.CLEAR_DOWNLOAD) {
                val product = badgeInfo?.getProduct()
                if (product != null && product.isAudiobook()) {
                    Products.sendCancelDownloadIntent(view.context, product.getEan())
                } else {
                    Products.sendResumeDownloadIntent(view.context, product?.getEan())
                }
            }
        }

        // maps the drawn cover bounds of the image view
        private fun coverBounds(cover: ImageView): RectF {
            val rect = RectF()
            val drawable = cover.drawable
            if (drawable != null) {
                cover.imageMatrix.mapRect(rect, RectF(drawable.bounds))
            }
            return rect
        }

        /**
         * Pins the action badge to the top-left corner of the drawn cover, inset by the badge
         * margin on both axes.
         */
        private fun layoutBadgeIcon(view: View?, cover: ImageView) {
            if (view == null) {
                return
            }
            val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
            val rect = coverBounds(cover)
            val offset = view.context.resources
                .getDimensionPixelOffset(DimenRes.library_action_badge_margin)
            params.setMargins(rect.left.toInt() + offset, rect.top.toInt() + offset, 0, 0)
            view.layoutParams = params
        }

        /**
         * Shows the cached count at once, or hides the badge when there is none. It then tags the
         * text view with the ean and queues fetchCount. That tag lets fetchCount ignore results
         * for a cell that has since been rebound.
         */
        private fun bindDownloadCount(view: View?, textView: TextView?, product: Product?) {
            if (product == null) {
                return
            }
            val count = bitmapCache[product.getEan() ?: ""] ?: 0
            if (count > 0) {
                textView?.text = count.toString()
                view?.visibility = View.VISIBLE
            } else {
                view?.visibility = View.GONE
            }
            textView?.tag = product.getEan()
            CoroutineScope(dispatcher).launch {
                fetchCount(view, textView, product)
            }
        }

        /**
         * A non-product item shows its own author text, or "". With a product, verbose mode
         * replaces the author list with the main author plus ", narrator" when a narrator exists.
         * An exception there keeps the plain author list. A null author falls back to the
         * publisher.
         */
        private fun bindTitle(view: TextView?, verbose: Boolean, badgeInfo: BadgeInfo?) {
            if (view == null) {
                return
            }
            val product = badgeInfo?.getProduct()
            val text: CharSequence? = if (product == null) {
                badgeInfo?.getNonProductAuthor() ?: ""
            } else {
                var authors: String? = product.getAuthor()
                if (authors != null) {
                    if (verbose) {
                        try {
                            var separator = ""
                            val secondary: CharSequence? = product.getMainNarrator()
                            if (!secondary.isNullOrEmpty()) {
                                // Example: main author "A" and narrator "N" give "A, N".
                                separator = ", " + product.getMainNarrator()
                            }
                            authors = "${product.getMainAuthor()}$separator"
                        } catch (e: Exception) {
                            // keep the plain author list
                        }
                    }
                    authors ?: product.getPublisher()
                } else {
                    product.getPublisher()
                }
            }
            view.text = text
        }

        /**
         * Asks BadgeType for a banner and hides the view when there is none. A non-negative string
         * id supplies the text; otherwise getDescription does, with "?" as the fallback. Colors
         * are applied only on non-EPD screens.
         */
        private fun bindStatus(view: TextView?, badgeInfo: BadgeInfo?) {
            if (view == null) {
                return
            }
            val banner = BadgeType.fromBadgeInfo(badgeInfo)
            if (banner == null) {
                view.visibility = View.GONE
                return
            }
            view.visibility = View.VISIBLE
            val text = if (banner.stringResourceId >= 0) {
                view.context.getString(banner.stringResourceId)
            } else {
                banner.getDescription(view.context, badgeInfo) ?: "?"
            }
            view.text = text
            if (!EpdUtils.isEpdDevice()) {
                view.setBackgroundColor(view.context.getColor(banner.backgroundResourceId))
                view.setTextColor(view.context.getColor(banner.textColorResourceId))
            }
        }

        private fun layoutBadge(view: View?, cover: ImageView) {
            if (view == null) {
                return
            }
            val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
            val rect = coverBounds(cover)
            // The bottom margin equals the gap below a vertically centred image. Example: a 400 px
            // view and a 300 px drawn height give 50, so the badge sits on the image's bottom
            // edge.
            val bottomMargin = (cover.height - rect.height().toInt()) / 2
            params.setMargins(params.leftMargin, 0, params.rightMargin, bottomMargin)
            params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            view.layoutParams = params
        }

        /**
         * Unchecked hides the box and keeps its space. Any other state shows it and dims the cover
         * to 0.7 alpha, the same alpha the download overlay uses.
         */
        private fun applyCheckState(checkBox: TriBox?, view: ImageView?, state: TriBox.CheckState) {
            checkBox?.setState(state)
            if (state == TriBox.CheckState.UNCHECKED) {
                checkBox?.visibility = View.INVISIBLE
                view?.alpha = 1.0f
            } else {
                checkBox?.visibility = View.VISIBLE
                view?.alpha = 0.7f
            }
        }

        /**
         * Centres the check box on the drawn cover using the box's current size. Example: cover
         * left 50, width 200, box 40 gives a left margin of 50 + (200 − 40)/2 = 130.
         */
        private fun layoutCheckBox(view: View?, cover: ImageView) {
            if (view == null) {
                return
            }
            val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
            val rect = coverBounds(cover)
            params.setMargins(
                rect.left.toInt() + (rect.width().toInt() - view.width) / 2,
                rect.top.toInt() + (rect.height().toInt() - view.height) / 2,
                0,
                0
            )
            params.gravity = Gravity.TOP or Gravity.START
            view.layoutParams = params
        }

        /**
         * Rounds each edge on its own, so the border's right edge lands on the rounded drawn edge.
         * Example: left 10.4 and width 99.3 give a margin of 10 and a width of round(109.7 − 10) =
         * 100, which ends at 110.
         */
        private fun layoutBorder(view: View?, cover: ImageView) {
            if (view == null) {
                return
            }
            val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
            val rect = coverBounds(cover)
            val left = rect.left.roundToInt()
            params.width = (rect.left + rect.width() - left).roundToInt()
            val top = rect.top.roundToInt()
            params.height = (rect.top + rect.height() - top).roundToInt()
            params.setMargins(left, top, 0, 0)
            view.layoutParams = params
        }

        /**
         * Called after every drawable change, whether a successful load or the fallback. It
         * repositions all overlays against the new drawn bounds; missing views are skipped.
         */
        private fun layoutOverlays(views: ProductViews) {
            val cover = views.coverView ?: return
            layoutBorder(views.coverBorderView, cover)
            layoutPlaceholder(views.placeholderTextView, cover)
            layoutBadgeIcon(views.actionBadgeView, cover)
            layoutProgress(views.downloadProgressView, cover)
            layoutCheckBox(views.checkBox, cover)
            layoutBadge(views.badgeView, cover)
        }

        private fun layoutProgress(view: View?, cover: ImageView) {
            if (view == null) {
                return
            }
            val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
            val rect = coverBounds(cover)
            // Paints are created again here only to read canvasSize. Before the cover is measured
            // there are none, and the drawn width is used instead.
            val paints = createProgressPaints(cover)
            val size = paints?.canvasSize ?: rect.width().toInt()
            // Centres the ring vertically on the drawn cover. Example: top 0, height 300 and size
            // 198 give a top margin of 51.
            params.setMargins(0, rect.top.toInt() + (rect.height().toInt() - size) / 2, 0, 0)
            view.layoutParams = params
        }

        private fun bindDescription(view: TextView?, product: Product?) {
            var text: String? = null
            // Only a single item that is an issue shows a date, namely the date of its current
            // issue. Every other case clears the text.
            if (product != null && !product.isStack() && product.isIssue()) {
                text = product.getDateOfCurrentIssue()
            }
            view?.text = text ?: ""
        }

        private fun bindAudioVisibility(view: View?, badgeInfo: BadgeInfo?) {
            if (view == null) {
                return
            }
            val product = badgeInfo?.getProduct()
            view.visibility = if (product != null && !product.isStack()) View.VISIBLE else View.GONE
        }

        /**
         * INVISIBLE rather than GONE keeps the label's space, so rows stay the same height whether
         * a narrator is shown or not.
         */
        private fun bindLabel(view: TextView?, product: Product?) {
            if (view == null) {
                return
            }
            if (product == null) {
                view.text = ""
                view.visibility = View.INVISIBLE
                return
            }
            if (product.isAudiobook()) {
                view.visibility = View.VISIBLE
                view.text = product.getNarrator()
            } else {
                view.visibility = View.INVISIBLE
            }
        }

        /**
         * Insets the placeholder text horizontally within the drawn cover. The right margin is the
         * view width minus the drawn right edge, plus the offset. With a missing cover or
         * drawable, the rectangle stays empty and only the offsets apply.
         */
        private fun layoutPlaceholder(view: TextView?, cover: ImageView?) {
            if (view == null) {
                return
            }
            val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
            val rect = RectF()
            if (cover != null) {
                val drawable = cover.drawable
                if (drawable != null) {
                    cover.imageMatrix.mapRect(rect, RectF(drawable.bounds))
                }
            }
            val offset = view.context.resources
                .getDimensionPixelOffset(DimenRes.library_placeholder_text_margin)
            params.setMargins(
                rect.left.toInt() + offset,
                rect.top.toInt(),
                (cover?.width ?: 0) - rect.right.toInt() + offset,
                0
            )
            view.layoutParams = params
        }

        /**
         * Apps show nothing unless they are stacks. No progress without mark-as-read hides both
         * views. Under 100, a stack or an unmarked item shows the bar. Anything else shows
         * completed text. Example: a book marked read at 40 shows "completed", while a stack
         * marked read at 40 still shows the bar.
         */
        private fun bindProgress(bar: ProgressBar?, view: TextView?, showDate: Boolean, badgeInfo: BadgeInfo?) {
            if (bar == null) {
                return
            }
            var text: String? = null
            val product = badgeInfo?.getProduct()
            if (product != null && (!product.isApp() || product.isStack())) {
                val progress = if (product.isStack()) {
                    product.getStackItemsAggregateReadingProgress()
                } else {
                    product.getReadingProgress()
                }
                if (progress <= 0 && !product.hasMarkAsRead()) {
                    bar.visibility = View.GONE
                    view?.visibility = View.GONE
                } else if (progress < 100 && (product.isStack() || !product.hasMarkAsRead())) {
                    bar.visibility = View.VISIBLE
                    bar.progress = progress
                    view?.visibility = View.GONE
                } else {
                    bar.visibility = View.GONE
                    view?.visibility = View.VISIBLE
                    val date = dateFormat.format(completionDate(product))
                    if (view != null) {
                        text = if (showDate) {
                            view.context?.getString(StringRes2.completed_text, date)
                        } else {
                            view.context?.getString(StringRes2.completed)
                        }
                        view.text = text
                    }
                }
                return
            }
            bar.visibility = View.GONE
            view?.visibility = View.GONE
        }

        private fun loadFileCover(views: ProductViews, file: File): CancelHandle? {
            val context = views.coverView?.context ?: return null
            val uri = Uri.fromFile(file).toString()
            val imageRequest = ImageRequest.Builder(context)
                .data(uri)
                .listener(object : ImageRequest.Listener {
                    override fun onError(request: ImageRequest, throwable: Throwable) {
                        // Deleting the file on a load error means the next bind finds no file and
                        // no pending mark, so it renders the composite again.
                        file.delete()
                    }
                })
                .target(object : Target {
                    override fun onSuccess(result: Drawable) {
                        val coverView = views.coverView ?: return
                        coverView.clearColorFilter()
                        coverView.setImageDrawable(result)
                        views.placeholderTextView?.visibility = View.GONE
                        layoutOverlays(views)
                    }
                })
                .build()
            return DisposableHandle(imageLoader.enqueue(imageRequest))
        }

        /**
         * A mixed stack shows both icons, with the audiobook icon in typeView and the ebook icon
         * in audioView. Any other product shows one icon in typeView and hides audioView.
         */
        private fun bindTypeIcons(typeView: ImageView?, audioView: ImageView?, product: Product?) {
            if (product == null) {
                typeView?.visibility = View.GONE
                audioView?.visibility = View.GONE
                return
            }
            if (isMixedStack(product)) {
                typeView?.visibility = View.VISIBLE
                typeView?.setImageResource(DrawableRes2.ic_product_audiobook_new)
                audioView?.visibility = View.VISIBLE
                audioView?.setImageResource(DrawableRes2.ic_product_ebook_new)
                return
            }
            audioView?.visibility = View.GONE
            typeView?.visibility = View.VISIBLE
            val iconRes = if (product.isAudiobook()) {
                DrawableRes2.ic_product_audiobook_new
            } else {
                DrawableRes2.ic_product_ebook_new
            }
            typeView?.setImageResource(iconRes)
        }

        private fun bindTypeText(view: TextView?, product: Product?) {
            if (view == null) {
                return
            }
            if (product == null) {
                view.text = ""
                return
            }
            // Checks run in order and the first match wins. A mixed stack is tested before the
            // item's own type. A sideloaded item that is in the locker falls through to the book
            // label.
            view.setText(
                when {
                    isMixedStack(product) -> StringRes2.product_type_stack_book_audiobook
                    product.isAudiobook() -> StringRes2.product_type_audiobook
                    Product.isKidsContent(product.getFormatCode()) -> StringRes2.product_type_kids
                    product.isComic() -> StringRes2.product_type_comic
                    product.isCatalog() -> StringRes2.product_type_catalog
                    product.isMagazine() -> StringRes2.product_type_magazine
                    product.isNewspaper() -> StringRes2.product_type_newspaper
                    product.isSideloaded() && !product.isInLocker() -> StringRes2.product_type_sideload
                    else -> StringRes2.product_type_book
                }
            )
        }

        private fun isGroupedProduct(product: Product): Boolean {
            // Only a TaggedProduct with a non-empty group title counts.
            return product is TaggedProduct && !product.getGroupTitle().isNullOrEmpty()
        }

        // the highlights and notes of the book
        private fun annotationCount(context: Context, ean: String?): Int {
            // Counts highlight rows for the ean. A null cursor counts as 0, and use closes the
            // cursor even if reading the count throws.
            val cursor = DBUtils.getAllHighlightsForEan(context, ean) ?: return 0
            return cursor.use { it.count }
        }

        private fun updateCountBadge(view: View?, textView: TextView?, key: String, count: Int) {
            // A count of zero or less only removes the cache entry. Positive counts are cached and
            // shown.
            if (count <= 0) {
                bitmapCache.remove(key)
                return
            }
            bitmapCache.put(key, count)
            view?.visibility = View.VISIBLE
            textView?.text = count.toString()
        }

        /**
         * Runs on Dispatchers.Default and loads each cover with a blocking request on the IO
         * dispatcher. Drawables that are not bitmaps are dropped. The number of covers missing at
         * that point goes to addCovers as its second argument. The pending mark is removed before
         * the cancel check, so binds waiting on this path continue even when this one was
         * cancelled.
         */
        private suspend fun composeCover(
            handle: CancelHandle,
            views: ProductViews,
            shape: CoverRenderer.StackStyle,
            cachePath: String,
            covers: List<String>
        ) {
            val cover = views.coverView ?: return
            val context = cover.context ?: return
            val drawables = ArrayList<Drawable>()
            for (location in covers) {
                val coverUri = if (location.startsWith("/")) "file://$location" else location
                val drawable = withContext(Dispatchers.IO) {
                    imageLoader.execute(ImageRequest.Builder(context).data(coverUri).build()).drawable
                }
                if (drawable != null) {
                    drawables.add(drawable)
                }
            }
            val renderer = CoverRenderer(shape)
            renderer.setSize(cover.width, cover.height)
            val bitmaps = ArrayList<Bitmap>()
            for (drawable in drawables) {
                val bitmap = (drawable as? BitmapDrawable)?.bitmap
                if (bitmap != null) {
                    bitmaps.add(bitmap)
                }
            }
            renderer.addCovers(bitmaps, covers.size - bitmaps.size)
            val result = renderer.generate()
            CoverRenderer.saveBitmap(cachePath, result)
            synchronized(pendingFiles) { pendingFiles.remove(cachePath) }
            if (handle.isCancelled()) {
                return
            }
            withContext(Dispatchers.Main) {
                loadFileCover(views, File(cachePath))
            }
        }

        // picks the cover size suffix that fits the view area
        private fun selectSizeSpec(view: View?): String? {
            if (view == null) {
                return null
            }
            val area = view.width * view.height
            val sizes = if (EpdUtils.isEpdDevice()) bestMonoSizes else bestColorSizes
            val specs = if (EpdUtils.isEpdDevice()) bestMonoSpecs else bestColorSpecs
            if (sizes.size != specs.size) {
                return null
            }
            for (index in sizes.indices) {
                if (area < sizes[index]) {
                    return specs[index]
                }
            }
            return specs.last()
        }

        /**
         * A product's local cover URI wins. Otherwise the large image URL is used; drawable-scheme
         * URLs are returned as they are, and the rest have their size segment swapped. Returns
         * null when no URL exists.
         */
        private fun resolveCover(view: View?, badgeInfo: BadgeInfo): String? {
            if (!badgeInfo.getProduct()?.getLocalCoverImageUri().isNullOrEmpty()) {
                return badgeInfo.getProduct()?.getLocalCoverImageUri()
            }
            var url: String = badgeInfo.getLargeImageUrl() ?: return null
            val scheme = AndroidUtils.getAndroidDrawableScheme()
            if (url.startsWith(scheme)) {
                return url
            }
            val spec = selectSizeSpec(view)
            if (spec != null) {
                // replace the "_s..._" size part of the url
                val start = url.lastIndexOf("_s")
                // The segment runs from the last "_s" through the next underscore, and both
                // underscores are replaced. Example: "a_s100_b.jpg" with spec "X" becomes
                // "aXb.jpg", so a spec must carry any underscores it needs.
                val end = url.indexOf('_', start + 1)
                // An "_s" at index 0, or one with no underscore after it, leaves the URL
                // unchanged.
                if (start > 0 && end > 0) {
                    url = url.substring(0, start) + spec + url.substring(end + 1)
                }
            }
            return url
        }
    }

    /**
     * Ring geometry and paints sized for one cover view. Built by createProgressPaints, cached by
     * drawRing and rebuilt by layoutProgress.
     */
    private class ProgressRingPaints(
        val radius: Int,
        val canvasSize: Int,
        val arcRect: RectF,
        val circlePaint: Paint,
        val epdCircleBorderPaint: Paint,
        val textPaint: TextPaint,
        val arcPaint: Paint
    )

    /**
     * RecyclerView holder that pairs an item view with the SelectableProduct that bindProductView
     * receives.
     */
    abstract class ProductViewHolder(
        view: View,
        val productView: SelectableProduct
    ) : RecyclerView.ViewHolder(view)
}
