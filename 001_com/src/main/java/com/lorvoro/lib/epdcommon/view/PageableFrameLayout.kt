package com.lorvoro.lib.epdcommon.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A movable frame layout.
 * It is extended from a FrameLayout.
 * The more ample explanation is the Frame Layout is divide into smaller pages.
 * Each page's bounds are saved on a list.
 * This class is designed for custom pagination
 */
class PageableFrameLayout : FrameLayout {
    private val mPages: MutableList<Rect> = ArrayList()
    private var mCurrentPage = 0
    private var mDebug = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Sets the page that should be shown.  If the page index is invalid
     * it will not be set.
     * @param idx Page number to show
     */
    fun setCurrentPage(idx: Int) {
        // Out-of-range indices are ignored, and with no stored pages every index is ignored.
        if (idx < 0 || idx >= mPages.size) {
            return
        }
        mCurrentPage = idx
        val p = mPages[idx]

        // Only the first child is moved, and it must be a ViewGroup with FrameLayout params.
        // Otherwise mCurrentPage changes but the view does not move.
        val child = if (childCount > 0) getChildAt(0) as? ViewGroup else null
        if (child == null) {
            return
        }

        val layoutParams = if (child.layoutParams is LayoutParams) child.layoutParams as LayoutParams else null
        if (layoutParams == null) {
            return
        }

        //set the margin equal to the negative of the top position
        layoutParams.setMargins(layoutParams.leftMargin, -p.top, layoutParams.rightMargin, layoutParams.bottomMargin)
        // Reassigning the params requests a new layout so the margin takes effect. For example, a
        // page whose top is 800 shifts the content up by 800 px.
        child.layoutParams = layoutParams

        val pageFooters = 0
        // Bottom padding covers what lies below the page. For example, a height of 1000 and a page
        // height of 800 give 200 px of padding.
        setPadding(pageFooters,
        pageFooters,
        pageFooters,
        height - p.height())

        invalidate() // must call invalidate
    }

    val currentPage: Int
        get() = mCurrentPage

    val pageCount: Int
        get() {
            // Reports at least one page, even before any page bounds are stored.
            return if (mPages.size == 0) 1 else mPages.size
        }

    /**
     * The parent's height limit is not applied to the child; a WRAP_CONTENT child is measured at
     * its full content height so it can be split into pages.
     */
    override fun measureChild(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        if (child == null) {
            return
        }
        val layoutParams = child.layoutParams
        if (layoutParams == null) {
            return
        }

        val childWidthMeasureSpec = getChildMeasureSpec(
            parentWidthMeasureSpec,
            (paddingLeft + paddingRight),
            layoutParams.width
        )
        val height = layoutParams.height
        // Any height other than WRAP_CONTENT is passed on as an exact size.
        val childHeightMeasureSpec = if (LayoutParams.WRAP_CONTENT == height) MeasureSpec.makeMeasureSpec(
            0, MeasureSpec.UNSPECIFIED
        ) else MeasureSpec.makeMeasureSpec(
            height,
            MeasureSpec.EXACTLY
        )
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
    }

    override fun measureChildWithMargins(
        child: View?,
        parentWidthMeasureSpec: Int, widthUsed: Int,
        parentHeightMeasureSpec: Int, heightUsed: Int
    ) {
        if (child == null) {
            return
        }
        // Children without margin params are not measured.
        val lp: MarginLayoutParams =
            if (child.layoutParams is MarginLayoutParams) child.layoutParams as MarginLayoutParams else return

        val childWidthMeasureSpec = getChildMeasureSpec(
            parentWidthMeasureSpec,
            (paddingLeft + paddingRight
                    + lp.leftMargin + lp.rightMargin
                    + widthUsed), lp.width
        )
        val height = lp.height
        // Margins are added to the child's height, not taken from the parent. For example, a
        // height of 500 with margins of 10 and 10 measures at exactly 520.
        val childHeightMeasureSpec = if (LayoutParams.WRAP_CONTENT == height) MeasureSpec.makeMeasureSpec(
            lp.topMargin + lp.bottomMargin,
            MeasureSpec.UNSPECIFIED
        ) else if (LayoutParams.MATCH_PARENT == height) getChildMeasureSpec(
            parentHeightMeasureSpec,
            (paddingTop + paddingBottom
                    + lp.topMargin + lp.bottomMargin
                    + heightUsed), height
        ) else MeasureSpec.makeMeasureSpec(
            lp.topMargin + lp.bottomMargin + height, MeasureSpec.EXACTLY
        )
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
    }

    var debug: Boolean
        /**
         * Whether debug mode is on.
         */
        get() = mDebug
        /**
         * Sets the debug mode.
         */
        set(_isDebugging) {
            mDebug = _isDebugging
        }

    companion object
}
