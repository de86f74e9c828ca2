/*
 * Declares the contract for driving a book reader screen: page lookup and navigation, touch
 * dispatch, selection and table-of-contents state, display settings such as font size, brightness
 * and night mode, and the reader lifecycle hooks. No behaviour is defined here, so each
 * implementation decides how these calls interact.
 */
package reader.control

import android.graphics.PointF
import android.view.MotionEvent
import app.display.DebugFlags
import content.Chapter2
import app.pageinfo.PageInfo
import com.bn.nook.reader.activities.ReaderActivity
import pages.Page2

abstract class ReaderController {

    abstract fun cancelSelection()

    abstract fun clearTouchState()

    abstract fun closeDrp()

    abstract fun closeTableOfContents()

    /**
     * Returns a Boolean so the caller can learn whether the down event was consumed;
     * dispatchTouchUp follows the same pattern.
     */
    abstract fun dispatchTouchDown(motionEvent: MotionEvent): Boolean

    abstract fun dispatchTouchUp(motionEvent: MotionEvent): Boolean

    abstract fun getActivity(): ReaderActivity

    abstract fun getChapters(): List<Chapter2>

    abstract fun getCurrentPage(): Page2

    abstract fun getCurrentPageIndex(): Int

    abstract fun getHighlightState(): DebugFlags.HighlightState

    abstract fun getNextPage(): Page2

    /**
     * Takes a page index in the same numbering returned by getCurrentPageIndex and counted by
     * getPageCount.
     */
    abstract fun getPageAt(pageIndex: Int): Page2

    abstract fun getPageCount(): Int

    abstract fun getPageLayout(): PageInfo

    abstract fun getPreviousPage(): Page2

    abstract fun getPages(): List<Page2>

    abstract fun goToNextPage()

    abstract fun goToPage(pageIndex: Int)

    abstract fun hideBookmarks()

    abstract fun isFullscreen(): Boolean

    abstract fun isSelectionActive(): Boolean

    abstract fun isTocOpen(): Boolean

    /**
     * Turns a touch point into a single Float measure.
     */
    abstract fun measureTouchOffset(point: PointF): Float

    /**
     * onStartReader, onResumeReader, onPauseReader and onDestroyReader mirror the activity
     * lifecycle so implementations can set up and tear down per stage.
     */
    abstract fun onDestroyReader()

    abstract fun onPageRendered()

    abstract fun onPauseReader()

    abstract fun onResumeReader()

    abstract fun onStartReader()

    abstract fun openTableOfContents()

    abstract fun refreshPage()

    abstract fun release()

    abstract fun resetZoom()

    abstract fun restoreReaderState()

    abstract fun seekToPosition(position: Int)

    abstract fun setBrightness(brightness: Int)

    /**
     * Takes an index, not a point size, so values are positions in whatever font-size list the
     * implementation keeps.
     */
    abstract fun setFontSize(fontSizeIndex: Int)

    abstract fun setFullscreen(fullscreen: Boolean)

    abstract fun setKeepScreenOn(keepScreenOn: Boolean)

    /**
     * The four Boolean flags are positional and unnamed, so callers must match the
     * implementation's order; setRenderFlags has the same shape.
     */
    abstract fun setLayoutFlags(param1: Boolean, param2: Boolean, param3: Boolean, param4: Boolean)

    abstract fun setLoading(loading: Boolean)

    abstract fun setMenuVisible(visible: Boolean)

    abstract fun setNightMode(nightMode: Boolean)

    abstract fun setPosition(position: Int)

    abstract fun setRenderFlags(param1: Boolean, param2: Boolean, param3: Boolean, param4: Boolean)

    abstract fun showBookmarks()

    abstract fun showPageTurnAnimation()

    abstract fun toggleToolbar()

    abstract fun updateProgress()
}
