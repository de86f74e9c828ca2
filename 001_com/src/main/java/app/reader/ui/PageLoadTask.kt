package app.reader.ui

import android.os.Message
import android.os.Process
import pageScrubber.WorkerThread2
import render.PageRenderer

/**
 * The page loading task.
 *
 * This module generates a specific page rendering based on the page id
 * requested, the page files associated with it, and the screen size.
 *
 * The page image is loaded either with or without scaling, and two page
 * files are combined into one horizontal image.
 *
 * The task builds a [PageRenderer] object that contains the page image
 * and the page id.
 *
 * @property url The URL to load.
 * @property secondUrl The second URL to load, or an empty string.
 * @property page The page id.
 * @property loadScaledImages True if loading scaled images.
 * @property screenWidth Screen width in pixels.
 * @property screenHeight Screen height in pixels.
 */
class PageLoadTask(
    private val url: String?,
    private val secondUrl: String?,
    val page: Int,
    private val loadScaledImages: Boolean,
    private val screenWidth: Int,
    private val screenHeight: Int,
) : WorkerThread2() {
    /**
     * Stays null until run() starts, so createMessage returns no message before then.
     */
    private var renderer: PageRenderer? = null

    /**
     * Create and return the result [Message].
     *
     * @param what The message [Message.what] field.
     * @return [Message] if successful, null otherwise.
     */
    override fun createMessage(what: Int): Message? {
        // The renderer travels as obj, with 910 in arg1 and 0 in arg2.
        renderer?.let { r ->
            return handler?.obtainMessage(what, 910, 0, r)
        }
        return null
    }

    /**
     * This method is where the page is actually loaded. The data fetched is
     * then saved in the [renderer] object.
     *
     * @see PageRenderer
     */
    override fun run() {
        // Priority 1, one step below the default of 0, so decoding yields CPU to more favoured
        // threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LESS_FAVORABLE)
        // The renderer is published before its bitmap loads, so a message created mid-run carries
        // the page with no bitmap yet.
        val r = PageRenderer().also { renderer = it }
        r.setPage(page)

        if (loadScaledImages) {
            r.setBitmap(
                ImageUtils.loadScaledBitmaps(
                    url,
                    secondUrl,
                    page == 0,
                    screenWidth,
                    screenHeight,
                ),
            )
        } else {
            r.setBitmap(
                ImageUtils.loadBitmap(
                    url,
                    secondUrl,
                    page == 0,
                ),
            )
        }
    }
}
