package app.executor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.bn.nook.cloud.iface.Log
import com.bn.nook.reader.activities.ReaderActivity
import com.bn.nook.reader.swipe.SwipeViewItem
import com.bn.nook.reader.util.BitWrapper
import com.bn.nook.util.ReaderUtils
import bitmaps.BitmapReference
import reader.control.ReaderController
import kotlin.math.abs

/**
 * Tile runnable that re-renders a region of a scaled page into the shared local bitmap
 * and copies the rendered tile back into the page bitmap.
 */
class PdfTileScaledRunnable(
    bitmapRef: BitmapReference?,
    tileCount: Int,
    tileIndex: Int,
    parentView: SwipeViewItem,
    bitWrapper: BitWrapper?,
    private val scale: Float,
    private val pageWidth: Int,
    private val pageHeight: Int,
    private val tileOffsetX: Int,
    private val tileOffsetY: Int,
    onDone: Runnable?
) : PdfTileRunnable(bitmapRef, tileCount, tileIndex, parentView, bitWrapper, onDone) {

    /**
     * Every new instance replaces the shared static callback. After that, every tile runnable's
     * run() calls this instance's redrawLocal.
     */
    init {
        PdfTileRunnable.setCallback { redrawLocal() }
    }

    private fun redrawLocal() {
        if (isActivityActive) {
            ReaderActivity.getReaderEngine().setScale(
                scale.toDouble(), pageWidth.toDouble(), pageHeight.toDouble()
            )
        }
    }

    /**
     * Draws the search result markers that belong to this tile's region.
     */
    override fun drawOverlays(b: Bitmap) {
        val pageController: ReaderController = ReaderActivity.fromView(
            parentView
        ).getCurrentSearch()
            ?: return
        val contextActivity = pageController.getActivity() ?: return
        val searchResults = pageController.getChapters() ?: return
        if (searchResults.isEmpty()) return

        // Width is the smaller of the bitmap width and pageWidth.
        val width = b.width.coerceAtMost(pageWidth)

        // render results
        val c = Canvas(b)
        val bm = contextActivity.getSearchMarkerProvider().getMarkerBitmap(contextActivity)
        for (newSelection in searchResults) {
            var left = width - bm.width
            // Page Y is made tile-local by subtracting this tile's Y offset.
            val top = newSelection.getYOffset() - tileOffsetY
            if (ReaderActivity.fromView(parentView).isTwoPage() && newSelection.getXOffset() < pageWidth / 2) left =
                0 // result on the left half, draw on left

            // Markers are drawn only by tiles on the right page edge, or, for left-side markers,
            // by tiles at x = 0.
            if (tileOffsetX + width == pageWidth || left == 0 && tileOffsetX == 0)
                ReaderUtils.drawSearchMarker(
                    b,
                    bm,
                    c,
                    left,
                    top
                )
        }
        bm?.recycle()
    }

    /**
     * All scaled tiles share -1, so they sort by tileIndex alone.
     */
    override fun computePageIndex(): Int {
        return -1
    }

    /**
     * Re-renders a region of the current bitmap only. The current bitmap is reused
     * instead of creating a new one.
     */
    override fun run() {
        // Stays true when no shared bitmap exists. It becomes false only if the copy back throws.
        var redraw = true
        val bitmapRef = this.bitmapRef
        if (bitmapRef == null) {
            Log.e("PDFTileScaledRunnable", "run error: bitmapRef = null")
            return
        }
        val bitWrapper = this.bitWrapper
        if (bitWrapper == null) {
            Log.e("PDFTileScaledRunnable", "run error: bitWrapper = null")
            return
        }

        Thread.currentThread().name = "PDFTileScaledRunnable"

        val contextActivity = ReaderActivity.fromView(parentView)
        // The page bitmap's lock is held for the whole run, including the final sleep.
        synchronized(bitmapRef.getLock()) {
            val mapRef: Bitmap? = bitmapRef.acquire("PDFTileScaledRunnable.run")
            if (mapRef == null || mapRef.isRecycled) {  // check if bitmap is recycled
                Log.i("PDFTileScaledRunnable", "bitmap is recycled #1, do nothing")
                bitmapRef.release("PDFTileScaledRunnable.run")
                return
            }

            if (!contextActivity.isFinishing() && contextActivity.isBookOpen2()) {
                val bmWidth = mapRef.width
                val bmHeight = mapRef.height

                // move the engine to the page's base location
                val loc = bitWrapper.getBaseLocation()
                setBaseLocation(loc)

                // go to correct page if it's not the current one
                val pageIncrement = abs(bitWrapper.getScreenNumber())
                for (i in 0 until pageIncrement) {
                    if (bitWrapper.getScreenNumber() > 0) {
                        this.goToNextPage()
                    } else {
                        this.goToPreviousPage()
                    }
                }

                // The scaled view is set before rendering into the shared local bitmap.
                redrawLocal()

                // copy the page bitmap into the shared local bitmap if sizes differ
                PdfTileRunnable.initializeLocalBitmap(mapRef)

                val tileWidth: Int
                val tileHeight: Int
                // This tile's band of the bitmap; the last band ends at bmHeight.
                val top = tileIndex * bmHeight / tileCount
                val bottom = (tileIndex + 1) * bmHeight / tileCount

                // Clamped to what remains of the page. Example: pageWidth 1500, offset 1000 and
                // bmWidth 800 give 500.
                if (tileOffsetX + bmWidth > pageWidth) {
                    tileWidth = pageWidth - tileOffsetX
                } else tileWidth = bmWidth
                // A tile that would pass pageHeight takes only the remainder. Example: bmHeight
                // 1000, 4 tiles, pageHeight 900: tile 3 gives 900 % 250 = 150, ending at 750 + 150
                // = 900.
                tileHeight =
                    if (((tileIndex + 1) * bmHeight / tileCount > pageHeight)) {
                        pageHeight % (bmHeight / tileCount)
                    } else {
                        bottom - top
                    }

                // render only a tile of the page
                val now = System.currentTimeMillis()

                // renders to the shared local bitmap
                val tileBitmapRef: BitmapReference? = PdfTileRunnable.getBitmapRef()
                if (tileBitmapRef != null) {
                    synchronized(tileBitmapRef.getLock()) {
                        // Y is the tile's top within the page. The offset is the pixel index of
                        // that row in the local bitmap.
                        this.renderTile(
                            tileOffsetX,
                            tileOffsetY + top,
                            tileWidth,
                            tileHeight,
                            tileBitmapRef,
                            top * bmWidth
                        )
                        this.throttleRender(now)
                        // Acquired only for the copy. It is released below on every path inside
                        // this lock.
                        val tileBitmap: Bitmap? = tileBitmapRef.acquire("PDFTileScaledRunnable.run_local")

                        if (tileBitmap != null && !tileBitmap.isRecycled) {
                            // copy the rendered tile region back into the page bitmap
                            redraw = runCatching {
                                val finalCanvas = Canvas(mapRef)
                                val dstRect = Rect(0, top, bmWidth, bottom)
                                finalCanvas.drawBitmap(tileBitmap, dstRect, dstRect, null)
                            }.onFailure {
                                Log.e("PDFTileScaledRunnable", "run error: tile copy failed: $it")
                            }.isSuccess
                            if (tileIndex == tileCount - 1) {
                                drawOverlays(mapRef)
                            }
                        }
                        tileBitmapRef.release("PDFTileScaledRunnable.run_local")
                    }
                }

                if (redraw) {
                    contextActivity.runOnUiThread { parentView.invalidate() }
                }
            }
            // Released before the sleep, while still inside the lock.
            bitmapRef.release("PDFTileScaledRunnable.run")
            Thread.sleep(100)
        }
    }
}
