/*
 * Adapts a list of page thumbnails to an adapter view, showing one page per item or two pages per
 * spread. The constructor fixes the mode and a fallback aspect ratio, while getView recomputes
 * pane width and height on every bind from what layoutInfo reports. Item views keep a ViewHolder
 * in their tag, which getView fills and findChildView reads back to locate a visible child.
 * selectView and getView share selectedPosition so the highlight survives view recycling.
 */
package app.reader.spread

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import app.model2.PageItem
import com.lorvoro.app.lib.R
import app.reader.sidepanel.ImageTileDrawable
import com.bn.nook.cloud.iface.Log
import com.bn.nook.r2reader.ReaderActivity
import app.layout.ReadingDirection
import toc.VisualTocInterface

@StabilityInferred(parameters = 0)
class SpreadAdapter(
    private val context: ReaderActivity,
    private val pages: ArrayList<PageItem>?,
    spreadEnabled: Boolean,
    private val layoutInfo: VisualTocInterface?,
) : BaseAdapter() {

    /**
     * True when spreads are disabled; it doubles pane width and makes each adapter position map to
     * exactly one page.
     */
    private val singlePage: Boolean
    private val stringBuilder: StringBuilder
    private val leftBackground: Drawable?
    private val rightBackground: Drawable?
    private var selectedView: View? = null
    private var selectedPosition: Int = -1
    /**
     * Fallback width-to-height ratio taken from the pane dimension resources; getView divides by
     * it when layoutInfo gives no usable page ratio.
     */
    var aspectRatio: Float
        private set
    private var viewportWidth: Int = 0
    private var paneWidth: Int = 0
    private var itemHeight: Int = 0

    init {
        stringBuilder = StringBuilder()
        singlePage = !spreadEnabled
        // Spread mode pairs pages two by two, so an odd count is only logged; the last spread then
        // has no right page.
        if ((pages?.size ?: 0) % 2 != 0) {
            Log.e("SpreadAdapter", " [DRP]        [ODD number of pages to spread adapter] ")
        }
        
        paneWidth = context.resources.getDimension(R.dimen.spread_2c_pane_width).toInt()
        aspectRatio = paneWidth / context.resources.getDimension(R.dimen.spread_2c_pane_height)

        val size = layoutInfo?.getScreenSize()
        viewportWidth = size?.x ?: 0
        val numcol = if (layoutInfo?.getOrientation() == Configuration.ORIENTATION_PORTRAIT) 4 else 6
        // Splits the screen width, less 80 pixels, into 4 columns in portrait or 6 otherwise: a
        // 1280-wide landscape screen gives (1280 - 80) / 6 = 200, doubled to 400 in single-page
        // mode. With no layoutInfo the width is 0 and the result is negative.
        paneWidth = (viewportWidth - 80) / numcol
        if (singlePage) {
            paneWidth *= 2
        }
        leftBackground = ContextCompat.getDrawable(context, R.drawable.spread_left)
        rightBackground = ContextCompat.getDrawable(context, R.drawable.spread_right)
    }

    /**
     * Maps an adapter position to the index of its first page: position 3 is page index 3 in
     * single-page mode and 6 in spread mode.
     */
    fun getPageIndex(position: Int): Int = if (singlePage) position else position * 2

    /**
     * Clears the background and selected flag of the previously selected view before marking the
     * new one with the highlight color; a null view just deselects.
     */
    fun selectView(position: Int, view: View?) {
        selectedPosition = position
        selectedView?.setBackgroundColor(Color.TRANSPARENT)
        this.selectedView?.isSelected = false
        selectedView = view
        selectedView?.setBackgroundColor(-0xf54a0e)
        this.selectedView?.isSelected = true
    }

    val isSpreadMode: Boolean
        get() = !singlePage

    /**
     * In spread mode the count rounds up so an odd last page still gets a spread: 7 pages give
     * ceil(3.5) = 4 items.
     */
    override fun getCount(): Int =
        if (singlePage) pages?.size ?: 0 else Math.ceil(((pages?.size ?: 0) / 2f).toDouble()).toInt()

    override fun getItem(position: Int): Any? = pages?.get(getPageIndex(position))

    override fun getItemId(position: Int): Long = getPageIndex(position).toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var converted = convertView
        val context = parent.context
        val viewHolder: ViewHolder?
        val view: View
        
        // A fresh view is inflated and its children looked up once into a ViewHolder kept in the
        // tag; a recycled view reuses that holder and the ImageTileDrawables set at inflation.
        if (converted == null) {
            view = View.inflate(context, R.layout.spread_item_view, null)
            viewHolder = ViewHolder().apply {
                leftLayout = view.findViewById(R.id.left_layout)
                leftImage = view.findViewById(R.id.left_image)
                leftProgressBar = view.findViewById(R.id.left_progress_bar)
                rightLayout = view.findViewById(R.id.right_layout)
                rightImage = view.findViewById(R.id.right_image)
                rightProgressBar = view.findViewById(R.id.right_progress_bar)
                leftText = view.findViewById(R.id.left_text)
                rightText = view.findViewById(R.id.right_text)
                highlightView = view.findViewById(R.id.spread_view)
                
                leftImage?.setImageDrawable(ImageTileDrawable(layoutInfo))
                rightImage?.setImageDrawable(ImageTileDrawable(layoutInfo))
            }
            view.tag = viewHolder
        } else {
            viewHolder = converted.tag as? ViewHolder
            view = converted
        }

        val rTL = layoutInfo?.getReadingDirection() == ReadingDirection.rightToLeft
        layoutInfo?.getOrientation()

        // leftPageIndex is the left page's page value plus one, so page 0 becomes 1 and is
        // labelled as the cover; a null pages list also gives 1.
        var chapterPosition = getPageIndex(position)
        val leftPageKey = pages?.get(chapterPosition)
        var leftPageIndex = (leftPageKey?.page ?: 0) + 1
        val leftPageResource = leftPageKey?.thumb

        // The right page is the next list entry, read with getOrNull so the last spread of an odd
        // list yields null; chapterPosition is then reused for the right page's value, or -1 when
        // there is none, which makes rightPageIndex 0 and hides the right pane.
        val rightPageKey = if (singlePage) null else pages?.getOrNull(chapterPosition + 1)
        chapterPosition = if (singlePage) -1 else if (rightPageKey != null) rightPageKey.page else -1
        val rightPageResource = if (singlePage || rightPageKey == null) null else rightPageKey.thumb

        val rightPageIndex = if (singlePage) -1 else chapterPosition + 1
        val viewport = layoutInfo?.getScreenSize()
        viewportWidth = viewport?.x ?: 0
        
        val numcol = if (layoutInfo?.getOrientation() == Configuration.ORIENTATION_PORTRAIT) 4 else 6
        paneWidth = (viewportWidth - 80) / numcol * (if (singlePage) 2 else 1)

        val contentSizes = layoutInfo?.getPageItems()
        // This local ratio shadows the property: right-to-left reading takes it from the last page
        // item, otherwise from the first.
        var aspectRatio: Float? = if (layoutInfo?.getReadingDirection() == ReadingDirection.rightToLeft) contentSizes?.get(contentSizes.size - 1)?.aspectRatio else contentSizes?.get(0)?.aspectRatio
        // A null or zero ratio falls back to the resource ratio to avoid dividing by zero; for
        // example a 200-wide pane at ratio 0.75 gives 266 after truncation.
        itemHeight = if (aspectRatio != null && aspectRatio != 0.0f) (paneWidth / aspectRatio).toInt() else (paneWidth / this.aspectRatio).toInt()

        // Only a page value of -1 gives index 0; the pane is then hidden with an empty label
        // instead of showing a tile.
        if (leftPageIndex == 0) {
            viewHolder?.leftImage?.visibility = View.INVISIBLE
            viewHolder?.leftProgressBar?.visibility = View.INVISIBLE
            viewHolder?.leftText?.text = ""
        } else {
            if (leftPageIndex == 1) {
                viewHolder?.leftText?.text = this.context.getString(R.string.cover)
            } else {
                viewHolder?.leftText?.text = leftPageIndex.toString()
            }
            val leftImageTile = viewHolder?.leftImage?.drawable as? ImageTileDrawable
            // The tile gets its source, 1-based index and pane size; the left page background is
            // passed only in spread mode.
            leftImageTile?.setSource(leftPageResource, leftPageIndex, paneWidth, itemHeight, if (singlePage) null else leftBackground)
            viewHolder?.leftImage?.visibility = View.VISIBLE
            viewHolder?.leftProgressBar?.visibility = View.VISIBLE
        }

        if (rightPageIndex == 0) {
            viewHolder?.rightImage?.visibility = View.INVISIBLE
            viewHolder?.rightProgressBar?.visibility = View.INVISIBLE
            viewHolder?.rightText?.text = ""
        } else {
            if (rightPageIndex == 1) {
                viewHolder?.rightText?.text = this.context.getString(R.string.cover)
            } else {
                viewHolder?.rightText?.text = rightPageIndex.toString()
            }
            val rightImageTile = viewHolder?.rightImage?.drawable as? ImageTileDrawable
            rightImageTile?.setSource(rightPageResource, rightPageIndex, paneWidth, itemHeight, rightBackground)
            viewHolder?.rightImage?.visibility = View.VISIBLE
            viewHolder?.rightProgressBar?.visibility = View.VISIBLE
        }

        // The stored page number is the right page's in right-to-left reading and the left page's
        // otherwise, both 0-based; findChildView matches on it.
        viewHolder?.pageNumber = if (rTL) rightPageKey?.page ?: 0 else leftPageKey?.page ?: 0
        viewHolder?.position = position

        // Image and label are resized to the pane on each bind, since a recycled view may still
        // carry sizes from an earlier layout.
        val leftImageLayoutParams = viewHolder?.leftImage?.layoutParams as? RelativeLayout.LayoutParams
        leftImageLayoutParams?.height = itemHeight
        leftImageLayoutParams?.width = paneWidth
        viewHolder?.leftImage?.layoutParams = leftImageLayoutParams

        val leftTextLayoutParams = viewHolder?.leftText?.layoutParams as? RelativeLayout.LayoutParams
        leftTextLayoutParams?.width = paneWidth
        viewHolder?.leftText?.layoutParams = leftTextLayoutParams

        if (!singlePage) {
            val rightImageLayoutParams = viewHolder?.rightImage?.layoutParams as? RelativeLayout.LayoutParams
            rightImageLayoutParams?.height = itemHeight
            rightImageLayoutParams?.width = paneWidth
            viewHolder?.rightImage?.layoutParams = rightImageLayoutParams

            val rightTextLayoutParams = viewHolder?.rightText?.layoutParams as? RelativeLayout.LayoutParams
            rightTextLayoutParams?.width = paneWidth
            viewHolder?.rightText?.layoutParams = rightTextLayoutParams
        }

        // Reapplies or clears the highlight from selectedPosition, because a recycled view may
        // have been highlighted for another position.
        viewHolder?.let {
            it.highlightView?.setBackgroundColor(if (it.position == selectedPosition) -0xf54a0e else Color.TRANSPARENT)
        }
        return view
    }

    inner class ViewHolder {
        
        var rightLayout: RelativeLayout? = null
        var leftLayout: RelativeLayout? = null
        var leftImage: ImageView? = null
        var leftText: TextView? = null
        var rightImage: ImageView? = null
        var rightText: TextView? = null
        var leftProgressBar: ProgressBar? = null
        var rightProgressBar: ProgressBar? = null
        var highlightView: View? = null
        var pageNumber: Int = 0
        var position: Int = 0
    }

    companion object ViewFinder {
        @JvmStatic
        fun findChildView(v: AdapterView<*>, position: Int, pageNumber: Int, direction: ReadingDirection?): View? {
            // Scans the currently attached children in order and returns the first match, or null
            // if none matches.
            val childCount = v.childCount
            var i = 0
            while (i < childCount) {
                val child = v.getChildAt(i)
                val tag = child.tag
                val viewHolder = if (tag is ViewHolder) tag else null
                // A child without a ViewHolder counts as page -1 here, so it matches a requested
                // page of -1 or 0.
                if (direction == ReadingDirection.rightToLeft) {
                    // In RTL a spread is matched by its page number or the page after it.
                    val cPageNumber = viewHolder?.pageNumber ?: -1
                    if (pageNumber >= cPageNumber && pageNumber <= cPageNumber + 1) {
                        return child
                    }
                } else {
                    // Left-to-right, and also when direction is null, a child matches only by its
                    // bound adapter position.
                    if (viewHolder != null && viewHolder.position == position) {
                        return child
                    }
                }
                i++
            }
            return null
        }
    }
}
