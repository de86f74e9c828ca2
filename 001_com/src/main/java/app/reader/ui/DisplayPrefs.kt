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

        @JvmStatic
        fun getScreenMetric(context: Context, userId: Long): Int {
            return DeviceHelper.getScreenMetric(context, userId)
        }
    }
}
