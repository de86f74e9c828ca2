/*
 * A toolbar search field that inflates its own layout and forwards each text change of the inner
 * edit field to a single listener. When the action view expands, it focuses the field and shows
 * the soft keyboard. When it collapses, it clears the text and hides the keyboard. Measuring
 * ignores the parent's mode and takes the full size offered.
 */
package com.lorvoro.lib.library.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.CollapsibleActionView
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import com.lorvoro.app.lib.R.id as IdRes2
import com.lorvoro.app.lib.R.layout as LayoutRes2

/**
 * The book shelf toolbar search input field.
 */
class ToolbarSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle), CollapsibleActionView {

    /**
     * Looked up lazily, so the first access (in init, after the inflate) finds the inflated child;
     * it is null if the layout lacks that id.
     */
    private val mEditText: EditText? by lazy { findViewById<EditText>(IdRes2.toolbar_search_edit) }

    private var mOnTextChangedListener: OnTextChangedListener? = null

    init {
        LayoutInflater.from(context).inflate(LayoutRes2.toolbar_search, this)

        mEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only this callback forwards text; with no listener set, changes are dropped.
                mOnTextChangedListener?.onTextChanged(s)
            }
        })
    }

    private fun hideKeyboard() {
        val inputSystemService = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputSystemService?.hideSoftInputFromWindow(mEditText?.windowToken, 0)
    }

    private fun showKeyboard() {
        mEditText?.requestFocus()

        val inputSystemService = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputSystemService?.showSoftInput(mEditText, 0)
    }

    /**
     * Handle search field collapse state by hiding the application keyboard.
     */
    override fun onActionViewCollapsed() {
        // Clearing fires the watcher, so the listener receives the empty text before the keyboard
        // hides.
        mEditText?.setText("")
        hideKeyboard()
    }

    /**
     * Handle search field expanded state by showing the application keyboard.
     */
    override fun onActionViewExpanded() {
        // Posted so the focus request and showSoftInput run on a later pass of the view's message
        // queue, after the expand call returns.
        post { showKeyboard() }
    }

    /**
     * Override measurement so we add ability to occupy 100% of the parent's width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's mode is discarded: an AT_MOST width of 600px becomes EXACTLY 600px, and an
        // UNSPECIFIED spec with size 0 yields 0.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
    }

    /**
     * Set text change listener
     */
    fun setOnTextChangedListener(onTextChangedListener: OnTextChangedListener) {
        // Holds one listener; a later call replaces the earlier one.
        mOnTextChangedListener = onTextChangedListener
    }

    interface OnTextChangedListener {
        /**
         * @see android.text.TextWatcher.onTextChanged
         */
        fun onTextChanged(text: CharSequence?)
    }
}
