package app.reader.ui

import android.content.Context
import app.settings.SettingsHelper
import reader.state.DeviceHelper

abstract class DisplayPrefs {

    companion object {
        @JvmStatic
        fun getOrientation(context: Context, userId: Long): Int {
            // Falls back to 0 when the user has no stored orientation.
            return SettingsHelper.getIntForUser(context, "orientation", 0, userId, null)
        }

        /** The display settings of the reader. */
        val prefs get() = this

        /** The user's reading mode: 1 two pages side by side, 2 one page, 0 as the device likes. */
        @JvmStatic
        fun getReadingMode(context: Context?, userId: Long): Int {
            return if (context == null) 0 else SettingsHelper.getIntForUser(context, "reading_mode", 0, userId, null)
        }

        @JvmStatic
        fun getScreenMetric(context: Context, userId: Long): Int {
            return DeviceHelper.getScreenMetric(context, userId)
        }
    }
}
