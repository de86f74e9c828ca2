/*
 * A settings row that opens the activity in its intent only when the erase area inside its layout
 * is tapped, not when the row itself is clicked. The layout is set once at construction, and the
 * tap wiring is redone on every bind because each bind may supply a different row view.
 */
package com.lorvoro.lib.epdcommon.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.lorvoro.app.lib.R

class EpdErasePreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    private var eraseArea: RelativeLayout? = null

    /**
     * Consumes preference clicks, so the intent is only started from the erase area.
     */
    private fun alwaysAccept(preference: Preference): Boolean {
        return true
    }

    init {
        layoutResource = R.layout.epd_centered_last_preference
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Returning true marks the row click as handled, so the preference's default launch of its
        // intent does not run.
        onPreferenceClickListener = OnPreferenceClickListener { this.alwaysAccept(it) }
        eraseArea = holder.itemView.findViewById(R.id.erase_click_area)
        if (eraseArea != null) {
            eraseArea!!.setOnClickListener { this.startEraseActivity(it) }
        }
    }

    /**
     * Starts the activity given by this preference's intent.
     */
    private fun startEraseActivity(v: View?) {
        context.startActivity(getIntent())
    }
}
