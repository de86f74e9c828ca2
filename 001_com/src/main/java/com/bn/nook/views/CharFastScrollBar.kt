/*
 * A vertical character index strip: it inflates its own layout, lists one character per line in a
 * TextView, and turns touches along that text into item positions. A FastScrollListener supplies
 * the item count and characters and receives each newly touched position; the Listener overload
 * wraps a Listener into one. The label is rebuilt when the listener changes and when a layout pass
 * moves the bar's bottom edge. The bar is GONE while the listener reports no items or hiding is
 * forced.
 */
package com.bn.nook.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lorvoro.app.lib.R.dimen as DimenIds
import com.lorvoro.app.lib.R.id as Ids
import com.lorvoro.app.lib.R.layout as LayoutIds
import kotlin.math.roundToInt

class CharFastScrollBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Count cached by the last label build with a non-zero height; touch mapping scales against
     * it.
     */
    private var itemCount: Int = 0
    private var layoutChangeListener: View.OnLayoutChangeListener? = null
    private var scrollListener: FastScrollListener? = null
    /**
     * Lazy, so the view lookup waits until first use, after init has inflated the layout.
     */
    private val textViewLazy: Lazy<TextView?> = lazy { findTextView(this) }
    /**
     * Position last sent for the current gesture; -1 means none yet, so the first touch always
     * reports.
     */
    private var touchedIndex: Int = -1

    private val textView: TextView?
        get() = textViewLazy.value

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(LayoutIds.char_fast_scroll_bar, this)
        val padding = context.resources.getDimensionPixelSize(DimenIds.library_char_fast_scroll_padding_vertical)
        setPadding(0, padding, 0, padding)
        // Hidden until updateVisibility finds at least one item.
        this.visibility = View.GONE

        // Having a click listener makes the view clickable, so super.onTouchEvent consumes the
        // gesture and move events keep arriving.
        setOnClickListener {
            ignoreClick()
        }

        // Registered on the framework directly; the override below only keeps an external listener.
        super.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
    }

    private fun ignoreClick() {
    }

    private fun onLayoutChanged(
        v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        layoutChangeListener?.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)

        // A bottom change stands in for a height change, which alters how many lines fit.
        if (scrollListener != null && bottom != oldBottom) {
            textView?.text = buildLabelText()
        }
    }

    /**
     * With 500 px of content, minTextHeight is 400; with lineHeight 20 and 26 items, 520 > 400, so
     * c = round(20)/2*2+1 = 21 lines and step ≈ 1.24. Line i shows the character at round(step*i),
     * odd lines become dots, and the last line is always item 25. Because c is odd, the first and
     * last lines are real characters. Returns "" with no listener or zero height.
     */
    private fun buildLabelText(): String {
        val listener = scrollListener ?: return ""
        val builder = StringBuilder()
        if (this.height > 0) {
            val lineHeight = textView?.lineHeight ?: 0
            val minTextHeight = (0.8 * (this.height - this.paddingTop - this.paddingBottom)).toDouble()
            val count = listener.getItemCount2()
            this.itemCount = count
            var c: Int = count
            if (lineHeight * this.itemCount > minTextHeight) {
                c = ((minTextHeight / lineHeight).roundToInt() / 2) * 2 + 1
            }

            val step = this.itemCount.toDouble() / c
            for (i in 0 until c) {
                val index = if (i == c - 1) (this.itemCount - 1) else (step * i).roundToInt()
                // When not every character fits, every other line is shown as a dot.
                val char = if (step > 1 && i % 2 == 1 && i != c - 1) '\u25CF' else listener.getCharAt(index)
                builder.append(char)
                builder.append('\n')
            }
        }

        // Trim drops the newline after the last line.
        return builder.toString().trim()
    }

    fun updateVisibility(forceHidden: Boolean) {
        this.visibility = if ((scrollListener?.getItemCount2() ?: 0) <= 0 || forceHidden) GONE else VISIBLE
        this.textView?.text = buildLabelText()
        // The relayout runs 50 ms later rather than in this call.
        this.postDelayed({
            relayoutParent()
        }, 50)
    }

    private fun relayoutParent() {
        val view = textView
        view?.requestLayout()
        this.parent?.requestLayout()
    }

    /**
     * Each call replaces the stored listener instead of adding one; null clears it.
     */
    override fun addOnLayoutChangeListener(listener: View.OnLayoutChangeListener?) {
        this.layoutChangeListener = listener
    }

    /**
     * A listener in the form of the library's lists: the count of characters, each character, and
     * the character picked. It serves the bar as a [FastScrollListener]; null makes the bar inert.
     */
    fun setListener(listener: Listener?) {
        setListener(listener?.let { chars ->
            object : FastScrollListener {
                override fun onPositionSelected(position: Int) = chars.onCharSelected(position)
                override fun getItemCount2(): Int = chars.getCharCount()
                override fun getCharAt(position: Int): Char = chars.getChar(position)
            }
        }, false)
    }

    fun setListener(listener: FastScrollListener?, forceHidden: Boolean) {
        // Wrappers from the Listener overload are new objects each call, so passing the same
        // Listener again still refreshes the bar.
        if (this.scrollListener != listener) {
            this.scrollListener = listener
            updateVisibility(forceHidden)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return super.onTouchEvent(event)

        // Action 0 is ACTION_DOWN; 1 and 3 below are ACTION_UP and ACTION_CANCEL.
        if (event.action == 0) {
            touchedIndex = -1
        }

        val height = this.height
        val top = textView?.top ?: 0
        val bottom = textView?.bottom ?: 0
        if (height > 0) {
            // With the text from y=10 to y=510 and 26 items, a touch at y=260 gives (250*26)/500 =
            // 13; touches above or below the text clamp to the first or last item.
            val position = if (event.y < top) {
                0
            } else if (event.y >= bottom) {
                this.itemCount - 1
            } else {
                (((event.y - top) * this.itemCount) / (bottom - top)).toInt()
            }

            // Only a change of slot is reported, so moving within one slot sends nothing.
            if (position != touchedIndex) {
                touchedIndex = position
                scrollListener?.onPositionSelected(position)
            }
        }

        if (event.action == 1 || event.action == 3) {
            touchedIndex = -1
        }

        return super.onTouchEvent(event)
    }

    private fun findTextView(bar: CharFastScrollBar): TextView? {
        return bar.findViewById<TextView>(Ids.text_fast_scroll)
    }

    interface Listener {
        fun getCharCount(): Int
        fun getChar(position: Int): Char
        fun onCharSelected(position: Int)
    }

    interface FastScrollListener {
        fun onPositionSelected(position: Int)
        fun getItemCount2(): Int
        fun getCharAt(position: Int): Char
    }
}
