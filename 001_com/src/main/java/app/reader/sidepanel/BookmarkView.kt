package app.reader.sidepanel

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.lorvoro.app.lib.R.string as ReaderStrings
import com.bn.nook.cloud.iface.Log

/**
 * Bookmark toggle icon placed in a frame on the reader page.
 */
class BookmarkView(context: Context?, bookmarkImageFrame: ViewGroup?, right: Boolean) : View.OnClickListener {
    private val context: Context?
    private val frame: ViewGroup?
    private var icon: ImageView?
    private var addDescription: String?
    private var removeDescription: String?
    private val marginSide: Int
    private var listener: OnBookmarkToggleListener? = null
    private var isSelected: Boolean = false
    private var isShown: Boolean = false

    /**
     * The on bookmark listener.
     */
    interface OnBookmarkToggleListener {

        /**
         * On toggle.
         *
         * @param mSelected The select state.
         */
        fun onToggle(mSelected: Boolean)
    }

    init {
        this.context = context
        // 0 anchors the frame to the right edge, 1 to the left edge.
        marginSide = if (right) 0 else 1
        frame = bookmarkImageFrame
        // The icon is the frame's first child only when that child is an ImageView; otherwise it
        // stays null and every icon call below does nothing.
        icon = if (bookmarkImageFrame != null) bookmarkImageFrame.getChildAt(0) as? ImageView else null as?ImageView

        if (bookmarkImageFrame != null) {
            bookmarkImageFrame.setOnTouchListener(View.OnTouchListener { view, event -> consumeTouch(view, event) })
        }

        if (icon != null) {
            icon!!.setOnClickListener(this)
        }

        // Both descriptions stay null without a context or resources, and setBookmarked then sets
        // a null content description.
        addDescription = if (context?.resources != null) context?.resources?.getString(ReaderStrings.accessibility_add_bookmark) else null as? String
        removeDescription = if (context?.resources != null) context?.resources?.getString(ReaderStrings.accessibility_delete_bookmark) else null as?String
    }

    /**
     * Returning false leaves the touch unconsumed, so the frame's normal touch handling still
     * runs.
     */
    private fun consumeTouch(view: View?, event: MotionEvent?): Boolean {
        return false
    }

    /** Make invisible. */
    fun hide() {
        isShown = false
        icon?.visibility = View.INVISIBLE
    }

    /** Update bookmarked state and content description. */
    fun setBookmarked(bookmarked: Boolean) {
        isSelected = bookmarked
        icon?.isSelected = isSelected
        // The description names the action a tap would take: remove when already bookmarked, add
        // otherwise.
        frame?.contentDescription = if (isSelected) removeDescription else addDescription
    }

    /**
     * Position within the reader frame.
     *
     * @param rightMargin  Pixels from the anchored side edge.
     * @param topMargin    Pixels from the top edge.
     */
    fun setMargins(rightMargin: Int, topMargin: Int) {
        // -2 is WRAP_CONTENT for both width and height.
        val layoutParams = FrameLayout.LayoutParams(-2, -2)

        if (marginSide == 0) {
            layoutParams.gravity = Gravity.TOP or Gravity.RIGHT
            layoutParams.rightMargin = rightMargin
        } else {
            layoutParams.gravity = Gravity.TOP or Gravity.LEFT
            // For a left-anchored frame the rightMargin argument becomes the left margin.
            layoutParams.leftMargin = rightMargin
        }

        layoutParams.topMargin = topMargin
        frame?.layoutParams = layoutParams
    }

    /**
     * Set the callback fired on toggle.
     *
     * @param listener  Callback with new bookmarked state.
     */
    fun setListener(listener: OnBookmarkToggleListener) {
        this.listener = listener
    }

    /** Make visible (bring to front). */
    fun show() {
        icon?.forceLayout()
        icon?.bringToFront()
        icon?.visibility = View.VISIBLE
    }

    override fun onClick(view: View?) {
        // The state flips locally first, so the listener receives the new value, not the old one.
        isSelected = !isSelected
        Log.d("BookmarkView", "onClick mIsPageBookmarked = " + isSelected)
        icon?.isSelected = isSelected
        frame?.contentDescription = if (isSelected) removeDescription else addDescription

        if (listener != null) {
            listener!!.onToggle(isSelected)
        }
    }
}
