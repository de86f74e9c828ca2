package com.lorvoro.lib.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lorvoro.app.lib.R.id as ViewIds
import util.ActivityInitializer

/**
 * A tab view that shows an arrow and an indicator while it is selected.
 */
class EpdArrowTabView constructor(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs) {

    /**
     * Each child is looked up lazily, so findViewById runs once on first use, after the children
     * exist; a missing id stays null and the safe calls skip it.
     */
    private val textView: TextView? by lazy(TextViewInitializer())
    private val arrowView: View? by lazy(ArrowViewInitializer())
    private val indicatorView: View? by lazy(IndicatorViewInitializer())

    /**
     * Besides selecting the tab, this restyles the text and shows or hides two child views.
     */
    override fun setSelected(selected: Boolean) {
        textView?.run {
            isSelected = selected
            // A selected tab gets the heavier font name and an unselected tab the regular one.
            typeface = ActivityInitializer.loadTypeface(
                if (selected) {
                    "LatoHeavy"
                } else {
                    "Lato"
                },
                0
            )
        }
        // GONE rather than INVISIBLE, so an unselected tab gives up the arrow's layout space.
        arrowView?.run { visibility = if (selected) VISIBLE else GONE }
        indicatorView?.run { visibility = if (selected) VISIBLE else GONE }
    }

    /**
     * An inner class, so it can call the outer view's findViewById when the lazy delegate runs it.
     */
    private inner class TextViewInitializer : () -> TextView? {
        override fun invoke(): TextView? = findViewById(android.R.id.text1)
    }

    private inner class ArrowViewInitializer : () -> View? {
        override fun invoke(): View? = findViewById(ViewIds.arrow)
    }

    /** Different view made visible when [isSelected]. */
    private inner class IndicatorViewInitializer : () -> View? {
        override fun invoke(): View? = findViewById(ViewIds.indicator)
    }
}
