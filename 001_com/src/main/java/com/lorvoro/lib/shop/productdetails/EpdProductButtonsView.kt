/*
 * Supplies the EPD variants of ProductButtonsView's layout hooks: how button columns size
 * themselves, extra button margins and the progress drawable. On Quill hardware each column wraps
 * its content; on other devices the columns share the row width equally.
 */
package com.lorvoro.lib.shop.productdetails

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bn.nook.util.DeviceUtils
import com.lorvoro.app.lib.R.drawable as Drawables

class EpdProductButtonsView(context: Context, attrs: AttributeSet) : ProductButtonsView(context, attrs) {
    override fun createColumnLayout(params: LinearLayout.LayoutParams): LinearLayout {
        val layout = LinearLayout(mContext)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER_VERTICAL

        // A weight of 1 on every column splits the remaining width evenly; Quill columns instead
        // take only the width their buttons need.
        if (DeviceUtils.isHardwareQuill()) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            params.weight = 1.0f
        }

        layout.layoutParams = params
        return layout
    }

    override fun setupExtraButtonMargin(view: View) {
        // The view must already carry LinearLayout params, or this cast throws.
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        view.layoutParams = layoutParams
    }

    /**
     * Every button gets the same progress drawable, whatever button is passed.
     */
    override fun getProgressDrawableId(button: View): Int = Drawables.reading_progress_bar
}
