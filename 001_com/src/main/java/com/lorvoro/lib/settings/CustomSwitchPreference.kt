/*
 * Switch preference that keeps the switch widget's selected state in step with the checked value
 * and, on EPD devices, clears a pressed highlight that lingers on the row. Binding stores the row
 * view, which notifyChanged and the delayed reset use later; before the first bind, both leave the
 * view alone.
 */
package com.lorvoro.lib.settings

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat
import com.lorvoro.lib.epdcommon.EpdUtils
import com.lorvoro.app.lib.R.id as IdIds

class CustomSwitchPreference : SwitchPreferenceCompat {
    private var holderView: View? = null
    // Clears a pressed state that stays when a touch is held too long
    private val resetPressed = Runnable {
        holderView?.let {
            it.isPressed = false
        }
    }
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

    }


    private fun getSwitchWidget(): View? {
        return holderView?.findViewById(IdIds.switchWidget)
    }

    override fun notifyChanged() {
        super.notifyChanged()
        // Selected mirrors checked here too, so the widget follows every change between binds and
        // not only at bind time.
        getSwitchWidget()?.isSelected = isChecked
        if (EpdUtils.isEpdDevice()) {
         holderView?.isPressed = false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        holderView = holder.itemView
        getSwitchWidget()?.contentDescription = title
        getSwitchWidget()?.isSelected = isChecked
        if (EpdUtils.isEpdDevice()){
            // A down touch queues the reset for 1000 ms and an up cancels it, so only a hold
            // longer than one second clears the pressed look; returning false lets the row handle
            // the touch and click as usual.
            holderView?.setOnTouchListener { view, motionEvent ->
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                       holderView?.postDelayed(resetPressed, 1000)
                    }
                    MotionEvent.ACTION_UP -> {
                        holderView?.removeCallbacks(resetPressed)
                    }
                }
                return@setOnTouchListener false
            }
            // Taps on the switch itself are forwarded to the row's click, so they take the same
            // path as tapping the row.
            getSwitchWidget()?.setOnClickListener{
                    holderView?.callOnClick()
            }
        }


    }
}
