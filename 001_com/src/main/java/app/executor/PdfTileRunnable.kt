package app.executor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import androidx.collection.LruCache
import com.bn.nook.cloud.iface.Log
import com.bn.nook.reader.activities.ReaderActivity
import com.bn.nook.reader.swipe.SwipeViewItem
import com.bn.nook.reader.util.BitWrapper
import com.bn.nook.util.ReaderUtils
import com.draverel.util.AdobeNativeInterface.TextBox
import com.draverel.util.AdobeReaderEngine
import bitmaps.BitmapReference
import reader.control.ReaderController
import kotlin.math.abs

/**
 * Runnable used for rendering tiles of a PDF page.
 */
open class PdfTileRunnable(
    val bitmapRef: BitmapReference?,
    val tileCount: Int,
    val tileIndex: Int,
    val parentView: SwipeViewItem,
    val bitWrapper: BitWrapper?,
    private val onDone: Runnable?
) : Runnable, Comparable<PdfTileRunnable> {

    /**
     * Computed once on first use, so a tile's queue position is fixed even if the current page
     * changes later.
     */
    val tileNumber: Int by lazy { computePageIndex() }

    /**
     * Extract text boxes for talk back if a page was rendered.
     *
     * Extracting text boxes is somewhat expensive, so the result is cached per location.
     */
    private fun updateTalkBackLines() {
        // Only the last tile does this, once per page. Example: with tileCount 4, only tileIndex 3
        // gets past here.
        if (tileIndex != tileCount - 1) {
            // only perform after rendering the last tile of a page
            return
        }
        // Cleared first, so old lines are not left behind when there is no screen location.
        parentView.setTalkBackLines(null)
        val loc = AdobeReaderEngine.instance.getCurrentScreenLocation() ?: return

        // A cached result skips the extraction.
        var boxes: Array<TextBox>? = getTextBoxes(loc.start)
        if (boxes != null) {
            parentView.setTalkBackLines(boxes)
            return
        }
        boxes = AdobeReaderEngine.instance.getTextBoxes(loc.start, loc.end)
        // A null result removes any cached entry for this location, so the next call extracts
        // again.
        putTextBoxes(loc.start, boxes)
        parentView.setTalkBackLines(boxes)
    }

    private val pageController: ReaderController?
        get() = ReaderActivity.fromView(parentView).getCurrentSearch()

    /**
     * Renders a tile into the passed bitmap.
     */
    fun renderTile(
        offsetX: Int,
        offsetY: Int,
        width: Int,
        height: Int,
        bitmapRef: BitmapReference,
        offset: Int
    ) {
        // skip when the activity is finishing
        if (!isActivityActive) return

        // Holding the bitmap's lock keeps other users of this reference out while the engine
        // writes pixels.
        synchronized(bitmapRef.getLock()) {
            ReaderActivity.getReaderEngine().renderAreaToBitmapWithOffset(
                offsetX, offsetY, width, height, bitmapRef, offset
            )
        }
    }

    /**
     * Updates the executor's generation from the time spent rendering this tile.
     */
    fun throttleRender(startTimeMs: Long) {
        // Elapsed time times tileCount estimates the time for a whole page. Example: 300 ms per
        // tile with 4 tiles gives 1200, so the generation is 1; 600 ms gives 2400, so it is 2.
        val diff = (System.currentTimeMillis() - startTimeMs) * tileCount
        TaskExecutor.generation = if (diff < 1000) 1 else (diff / 1000).toInt()
        // Values above 1 are capped back to 1.
        if (TaskExecutor.generation > 1) {
            TaskExecutor.generation = 1
        }
    }

    /**
     * Markers go at the right edge. In two-page layout, results whose X offset is below half of
     * getBookPageCount() go at x = 0.
     */
    open fun drawOverlays(b: Bitmap) {
        val pageController = pageController ?: return
        val contextActivity = pageController.getActivity() ?: return
        val searchResults = pageController.getChapters() ?: return
        if (searchResults.isEmpty()) return

        val c = Canvas(b)
        val bm = contextActivity.getSearchMarkerProvider().getMarkerBitmap(contextActivity)
        //setting up search results
        for (newSelection in searchResults) {
            val left = b.width - bm!!.width
            val top: Int = newSelection.getYOffset()
            val useLeft: Boolean =
                contextActivity.isTwoPage() && newSelection.getXOffset() < contextActivity.getBookPageCount() / 2
            ReaderUtils.drawSearchMarker(
                b, bm, c, if (useLeft) 0 else left, top
            )
        }
        bm?.recycle()
    }

    fun goToNextPage(): Boolean {
        if (!isActivityActive) return false

        val result: Boolean = ReaderActivity.getReaderEngine().getNextPage()
        return result
    }

    fun goToPreviousPage(): Boolean {
        if (!isActivityActive) return false

        val result: Boolean = ReaderActivity.getReaderEngine().getPreviousPage()
        return result
    }

    /**
     * Signed distance from the current page. Negative distances are mapped to abs + 1. Example:
     * distances 0, +1 and -1 give 0, 1 and 2. Returns -1 without a bitWrapper or controller.
     */
    open fun computePageIndex(): Int {
        if (bitWrapper == null) {
            return -1
        }
        var pageIndex = -1
        val pageController = pageController
        if (pageController != null) {
            pageIndex = bitWrapper.getScreenNumber() - pageController.getCurrentPageIndex()
            if (pageIndex < 0) {
                pageIndex = abs(pageIndex) + 1
            }
        }
        return pageIndex
    }

    /**
     * Orders by tileNumber, then by tileIndex, so tiles of one page sort top to bottom.
     */
    override fun compareTo(other: PdfTileRunnable): Int =
        if (tileNumber == other.tileNumber) tileIndex - other.tileIndex
        else tileNumber - other.tileNumber

    /** A null location (the current page's wrapper has none) leaves the engine where it is. */
    fun setBaseLocation(loc: String?) {
        if (isActivityActive) {
            ReaderActivity.getReaderEngine().goToLocation(loc)
        }
    }

    /**
     * True only when the screen number equals the current page index.
     */
    val isOnCurrentPage: Boolean
        get() {
            if (bitWrapper == null) {
                return false
            }
            val pageController = pageController
            return pageController != null && abs(pageController.getCurrentPageIndex() - bitWrapper.getScreenNumber()) == 0
        }

    /**
     * True for the current page and the screens directly before and after it.
     */
    val isNearCurrentPage: Boolean
        get() {
            if (bitWrapper == null) {
                return false
            }
            val pageController = pageController
            return pageController != null && abs(pageController.getCurrentPageIndex() - bitWrapper.getScreenNumber()) < 2
        }

    /**
     * Every engine call is guarded by this check, so nothing is rendered into a finishing activity
     * or a closed book.
     */
    val isActivityActive: Boolean
        get() {
            val t = ReaderActivity.fromView(parentView)
            return !t.isFinishing() && t.isBookOpen2()
        }

    /**
     * Renders this tile of the page and queues the next one.
     */
    override fun run() {
        // True while this run holds the pool disabled for a tiling pass.
        var ownsPool = tileIndex > 0
        try {
        if (bitmapRef == null) {
            Log.e("PDFTileRunnable", "run error: bitmapRef = null")
            return
        }

        if (bitWrapper == null) {
            Log.e("PDFTileRunnable", "run error: bitWrapper = null")
            return
        }

        // do not render pages that are not on screen
        if (isNearCurrentPage &&
            parentView.getBitWrapper() == bitWrapper          // only the current render result
            && bitWrapper.getRotation() < tileIndex           // skip tiles that were already rendered
        ) {
            // disable the pool executor during the tiling process
            TaskExecutor.isEnabled = false
            ownsPool = true

            // Names the worker thread so its log lines can be told apart.
            Thread.currentThread().name = "PDFTileRunnable"

            // move the engine to the page's base location
            val loc = bitWrapper.getBaseLocation()
            // The engine is first placed at the base location. The screen number is a signed step
            // count from there.
            setBaseLocation(loc)

            // go to correct page if it's not the current one
            val pageIncrement = abs(bitWrapper.getScreenNumber())

            // Positive screen numbers step forward and negative ones step back, abs(screen number)
            // times.
            for (i in 0 until pageIncrement) {
                if (bitWrapper.getScreenNumber() > 0) {
                    this.goToNextPage()
                } else {
                    this.goToPreviousPage()
                }
            }

            ReaderActivity.fromView(parentView).getCurrentSearch()?.openTableOfContents()

            // Create a copy of the bitmap to render this tile into.
            val map: Bitmap = synchronized(bitmapRef.getLock()) {

                // get bitmap contents
                val mapRef: Bitmap? = bitmapRef.acquire("PDFTileRunnable.run")
                // A return inside this inline block leaves run() itself. Later steps are then
                // skipped, but onDone still runs. Every exit releases what was acquired.
                if (mapRef == null || mapRef.isRecycled) { // do nothing if the bitmap got recycled
                    Log.i("PDFTileRunnable", "bitmap is recycled #1, do nothing")
                    bitmapRef.release("PDFTileRunnable.run")
                    return
                }

                // The tile is rendered into a mutable copy, not into the shared bitmap.
                val copy = try {
                    Log.i("PDFTileRunnable", "bitmap.copy")
                    // A null config makes !! throw NullPointerException, which the catch below
                    // handles.
                    mapRef.copy(mapRef.config!!, true)
                } catch (ex: Exception) {
                    Log.d("PDFTileRunnable", "could not copy bitmap : " + ex)
                    bitmapRef.release("PDFTileRunnable.run")
                    return
                }
                Log.i("PDFTileRunnable", "newBitmap created")
                bitmapRef.release("PDFTileRunnable.run")
                copy
            }
            var bitmap: Bitmap = map

            var effectiveWidth = bitmap.width
            var effectiveHeight = bitmap.height

            // check the bitmap against the page's natural size
            val pageController = this.pageController
            if (pageController != null) {
                val naturalSize = PointF()
                pageController.measureTouchOffset(naturalSize)
                val naturalX = naturalSize.x
                // Width must equal the natural width after truncation. This tile's bottom must not
                // pass the natural height. Example: height 1000, 4 tiles, tileIndex 3 gives 250 *
                // 3 + 250 = 1000.
                if (effectiveWidth == naturalX.toInt() &&
                    !(effectiveHeight / tileCount * tileIndex + effectiveHeight / tileCount > naturalSize.y)
                ) {
                    // onPageRendered fires once, on the last tile.
                    if (tileIndex >= tileCount - 1) {
                        ReaderActivity.fromView(parentView).getCurrentSearch()?.onPageRendered()
                    }
                } else {
                    // width and height do not fit: scale to the natural size and update the bitwrapper
                    Log.w(
                        "PDFTileRunnable",
                        "wrong size: width=" + effectiveWidth + " height=" + effectiveHeight +
                                " naturalX=" + naturalX + " naturalY=" + naturalSize.y
                    )

                    // Scaling is skipped when either natural dimension truncates to 0, because
                    // createScaledBitmap rejects zero sizes.
                    if (naturalSize.x.toInt() != 0 && naturalSize.y.toInt() != 0) {
                        effectiveWidth = naturalSize.x.toInt()
                        effectiveHeight = naturalSize.y.toInt()
                        bitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            effectiveWidth,
                            effectiveHeight,
                            false
                        )

                        // update the natural size of the page
                        val size = PointF(effectiveWidth.toFloat(), effectiveHeight.toFloat())
                        // Later tiles and runs see the corrected size through the shared
                        // bitWrapper.
                        bitWrapper.setNaturalSize(size)

                        ReaderActivity.fromView(parentView).getCurrentSearch()?.toggleToolbar()
                    }
                }
            }

            // render only a tile of the page
            val now = System.currentTimeMillis()
            Log.d(
                "PDFTileRunnable",
                "run: tileNumber=" + tileIndex + ", tileTotal=" + tileCount +
                        ", bitWrapper.location=" + bitWrapper.getLocation()
            )
            // Adding 1 makes the tiles cover the division remainder. Example: 1000 px in 3 tiles
            // gives incr 334 and tops 0, 334 and 668. The last tile is cut to 1000 - 668 = 332.
            val incr = effectiveHeight / tileCount + 1
            val zeroEven = incr * tileIndex

            // height greater than available space,
            // set the height to the remaining size
            val height: Int =
                if (zeroEven + incr > effectiveHeight) effectiveHeight - zeroEven else incr

            val newBitmapRef: BitmapReference = BitmapReference.create(bitmap, "PDFTileRunnable.run_new")

            synchronized(newBitmapRef.getLock()) {
                // The offset is the pixel index of the tile's first row (width * top row).
                renderTile(
                    0,
                    zeroEven,
                    effectiveWidth,
                    height,
                    newBitmapRef,
                    effectiveWidth * zeroEven
                )

                // queue the next tile
                if (tileIndex < tileCount - 1) {
                    // The next runnable holds its own acquire on the new reference. Its onDone
                    // releases it under the same lock.
                    newBitmapRef.acquire("PDFTileRunnable.run_next")
                    val i =
                        PdfTileRunnable(
                            newBitmapRef,
                            tileCount,
                            tileIndex + 1,
                            parentView,
                            bitWrapper,
                            Runnable {
                                synchronized(newBitmapRef.getLock()) {
                                    newBitmapRef.release("PDFTileRunnable.run_next")
                                }
                            })
                    // The next tile is queued while this one still holds the new reference's lock.
                    TaskExecutor.getInstance().enqueue(i)
                    ownsPool = false
                    TaskExecutor.getInstance().drainQueue()
                }

                this.throttleRender(now)

                // draw search results after last tile
                if (tileIndex == tileCount - 1) {
                    drawOverlays(bitmap)
                }

                // Records this tile as rendered. A later run with the same or an earlier tileIndex
                // then fails the getRotation() check and does nothing.
                bitWrapper.setRotation(tileIndex)

                // show the result on the UI thread and wait until it is done
                var completed = false
                // The bitmap is shown only if the view still holds this bitWrapper. Otherwise the
                // tile is dropped silently.
                ReaderActivity.fromView(parentView).runOnUiThread {
                    if (parentView.getBitWrapper() == bitWrapper) {
                        parentView.setBitmapDrawable(bitmap, newBitmapRef)
                        parentView.invalidate()
                    }
                    // lock is shared by all instances. The flag records completion even if the UI
                    // block runs before this thread waits.
                    synchronized(lock) {
                        completed = true
                        lock.notify()
                    }
                }

                // Without the flag check, a notify sent before wait would be missed and this
                // thread would block forever.
                synchronized(lock) {
                    if (!completed) {
                        lock.wait()
                    }
                }
            }

            // enable thread pool again
            if (tileIndex == tileCount - 1) {
                // Re-enabled after the last tile, matching the disable at the start of each
                // tile.
                TaskExecutor.isEnabled = true
            }

            // The callback is one static slot, last set by whichever runnable registered it.
            afterRunCallback?.invoke()

            updateTalkBackLines()

            // The 100 ms pause spaces out consecutive tiles.
            Thread.sleep(100)
        }
        } finally {
            // A pass that ends here without queuing another tile enables the pool again.
            if (ownsPool) TaskExecutor.isEnabled = true
            // Releases the reference that the previous tile acquired for this runnable.
            onDone?.run()
        }
    }

    companion object {
        /**
         * Stores the current callback to call after a tile was rendered.
         */
        private var afterRunCallback: (() -> Unit)? = null

        /**
         * A shared local bitmap reference used by scaled tile runnables.
         */
        private var sharedBitmapRef: BitmapReference? = null

        /**
         * One monitor for every instance's UI handshake.
         */
        private val lock = Object()

        /**
         * Cache to reduce requests for text boxes on page change.
         */
        private val textBoxCache = LruCache<String, Array<TextBox>>(10)

        /**
         * A null location is ignored. Null boxes, or an entry that cannot be read back, leave the
         * location uncached.
         */
        private fun putTextBoxes(loc: String?, boxes: Array<TextBox>?) {
            if (loc == null) return

            boxes?.let {
                textBoxCache.put(loc, it)
                val storedBoxes: Array<TextBox>? = getTextBoxes(loc)
                if (storedBoxes != null) return
            }

            // not cached
            textBoxCache.remove(loc)
        }

        private fun getTextBoxes(loc: String?): Array<TextBox>? =
            loc?.let { textBoxCache[it] }

        fun getBitmapRef(): BitmapReference? = sharedBitmapRef

        /**
         * Copies the bitmap into the shared local bitmap unless one of the same size exists.
         */
        fun initializeLocalBitmap(b: Bitmap) {
            // Recycled bitmaps cannot be copied, so they are ignored.
            if (b.isRecycled) return

            val bitmapRef: BitmapReference? = getBitmapRef()
            if (bitmapRef != null) {
                synchronized(bitmapRef.getLock()) {
                    // Acquired only to read the size. An existing bitmap of equal width and height
                    // is reused.
                    val bitmapCacheRef: Bitmap? = bitmapRef.acquire("PDFTileRunnable.initializeLocalBitmap_checkSize")
                    val create: Boolean = bitmapCacheRef == null ||
                            (bitmapCacheRef.width != b.width ||
                                    bitmapCacheRef.height != b.height)
                    bitmapRef.release("PDFTileRunnable.initializeLocalBitmap_checkSize")
                    if (!create) return

                    // A new mutable copy replaces the shared reference when the size differs.
                    val localBitmap = b.copy(b.config!!, true)
                    bitmapRef.release("(field) PDFTileRunnable.releaseLocalBitmap")
                    setBitmapRef(
                        BitmapReference.create(
                            localBitmap,
                            "(field) PDFTileRunnable.initializeLocalBitmap"
                        )
                    )
                }
            } else {
                val newBitmap = b.copy(b.config!!, true)
                setBitmapRef(
                    BitmapReference.create(
                        newBitmap,
                        "(field) PDFTileRunnable.initializeLocalBitmap"
                    )
                )
            }
        }

        fun releaseLocalBitmap() {
            val bitmapRef: BitmapReference? = getBitmapRef()
            if (bitmapRef != null) {
                synchronized(bitmapRef.getLock()) { bitmapRef.release("(field) PDFTileRunnable.releaseLocalBitmap") }
            }
        }

        /**
         * Forgets the callback, the shared local bitmap and the cached text boxes, as the executor
         * starts over.
         */
        @JvmStatic
        fun reset() {
            setCallback(null)
            releaseLocalBitmap()
            setBitmapRef(null)
            textBoxCache.evictAll()
        }

        /**
         * Callable from Java as a static method.
         */
        @JvmStatic
        fun clearCallback() {
            setCallback(null)
        }

        fun setBitmapRef(bitmapRef: BitmapReference?) {
            sharedBitmapRef = bitmapRef
        }

        fun setCallback(cb: (() -> Unit)?) {
            afterRunCallback = cb
        }
    }
}
