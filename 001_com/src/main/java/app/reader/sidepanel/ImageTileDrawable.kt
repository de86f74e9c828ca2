/*
 * Draws one page tile whose bitmap arrives later. setSource starts a PageLoadTask through the
 * manager whenever the source key changes. The main-looper handler takes the bitmap from a
 * PageRenderer in the message, but only if the renderer's index still matches this drawable's
 * index. It then schedules a redraw. draw paints that bitmap, with the overlay on top, into a rect
 * built from the tile sizes, and clears to transparent while no bitmap is present.
 */
package app.reader.sidepanel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import toc.VisualTocInterface
import render.PageRenderer
import app.reader.ui.PageLoadTask
import com.bn.nook.drpcommon.DrpConfig

/**
 * Draws a page tile bitmap that is loaded asynchronously, with an optional overlay on top.
 */
class ImageTileDrawable(private val manager: VisualTocInterface?) : Drawable() {
    private var bitmap: Bitmap? = null

    private var overlay: Drawable? = null

    private var index: Int = 0

    private var sourceKey: String? = null

    private var tileWidth: Int = DrpConfig.Tile.width
    private var tileHeight: Int = DrpConfig.Tile.height
    /**
     * Runs on the main looper, so bitmap and index change on the same thread as draw.
     */
    private val handler: Handler =
        object : Handler(Looper.getMainLooper()) {

            override fun handleMessage(
                message: Message,
            ) {
                val renderer: PageRenderer? =
                    if (message.obj is PageRenderer) message.obj as PageRenderer? else null
                // A result for an index this drawable no longer shows is ignored, so a reused
                // drawable does not flash a stale page.
                if (renderer != null && renderer.getIndex() == index) {
                    if (bitmap != null) {
                        bitmap!!.recycle()
                    }
                    bitmap = null
                    bitmap = renderer.getBitmap()
                    // Clearing the renderer's reference leaves this drawable as the only holder,
                    // and it alone recycles the bitmap later.
                    renderer.setBitmap(null)
                    scheduleSelf(
                        object : Runnable {

                            override fun run() {
                                invalidateSelf()
                            }
                        }, 10L)
                }
            }
        }

    override fun draw(
        canvas: Canvas,
    ) {
        val rect: Rect
        if (bitmap != null) {
            if (index == 0) {
                // The horizontal extent comes from tileHeight and the vertical from tileWidth. For
                // example, tileHeight 600 and tileWidth 800 give Rect(0, 0, 600, 800).
                rect = Rect(0, 0, (tileHeight / 1.0f).toInt(), tileWidth)
            } else if (index % 2 == 0) {
                rect = Rect(0, 0, (tileHeight / 1.0f).toInt(), tileWidth)
            } else {
                rect =
                    Rect(
                        tileHeight - (tileHeight / 1.0f).toInt(),
                        0,
                        (tileHeight / 1.0f).toInt(),
                        tileWidth,
                    )
            }
            if (bitmap != null) {
                canvas.drawBitmap(bitmap!!, null as Rect?, rect, null as Paint?)
            }
            if (overlay != null) {
                overlay!!.bounds = rect
                overlay!!.draw(canvas)
            }
        } else {
            canvas.drawColor(0)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return 0
    }

    override fun setAlpha(
        alpha: Int,
    ) {}

    override fun setColorFilter(
        colorFilter: ColorFilter?,
    ) {}

    fun setSource(
        key: String?,
        index: Int,
        tileHeight: Int,
        tileWidth: Int,
        overlay: Drawable?,
    ) {
        this.overlay = overlay
        // A null previous key never counts as the same key, so the first call always loads.
        val sameKey = sourceKey != null && sourceKey == key
        this.index = index
        this.sourceKey = key
        // For the same key, only the index and overlay change. The bitmap and tile sizes stay, and
        // no new load starts.
        if (!sameKey) {
            if (this.bitmap != null) {
                this.bitmap!!.recycle()
            }
            this.bitmap = null
            this.tileHeight = tileHeight
            this.tileWidth = tileWidth
            val pageLoadTask =
                PageLoadTask(key, null, index, true, tileHeight, tileWidth)
            pageLoadTask.setHandler(this.handler)
            // With a null manager nothing is enqueued, and the tile stays transparent.
            if (this.manager != null) {
                this.manager.enqueue(pageLoadTask)
            }
        }
        // Redraws after 10 ms in both cases, so a new overlay or index appears even without a
        // reload.
        scheduleSelf(
            object : Runnable {

                override fun run() {
                    invalidateSelf()
                }
            }, 10L)
    }
}
