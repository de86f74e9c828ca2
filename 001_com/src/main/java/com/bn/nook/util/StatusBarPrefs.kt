/*
 * Decides whether the status bar is shown by combining the device's window state with a
 * per-profile boolean, whose key is the profile prefix followed by "pref_show_statusbar". The
 * stored flag matters only when no window mode already settles the answer.
 */
package com.bn.nook.util

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import app.model.ProfileHelper

@StabilityInferred(parameters = 1)
abstract class StatusBarPrefs {
    companion object {
        fun isStatusBarVisible(context: Context?): Boolean {
            if (context == null) return false
            // Samsung multi-window returns false before the stored flag or desktop mode is
            // checked.
            if (DeviceUtils.isInSMultiWindow(context)) return false
            val useForce: Boolean =
                context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_MULTI_PROCESS)
                    .getBoolean(
                        buildPreferenceKey(context, ProfileHelper.getCurrentProfile(context.contentResolver).profileId), false
                    )
            // Desktop mode or Android multi-window returns true whatever the stored flag holds;
            // that flag defaults to false.
            return ConfigFlags.isSamsungDesktopMode(context) || DeviceUtils.isInAndroidMultiWindow(context) || useForce
        }

        @JvmStatic
        fun getPreferenceKey(context: Context?): String? {
            return buildPreferenceKey(context, -1)
        }

        @JvmStatic
        fun buildPreferenceKey(context: Context?, profileId: Long): String? {
            if (context == null) return null

            // A profile id of -1 selects the current profile, so getPreferenceKey and
            // buildPreferenceKey(context, -1) give the same key.
            val profileDir: String = ConfigFlags.getProfilePrefix(if (profileId == -1L) ProfileHelper.getCurrentProfile(context.contentResolver).getProfileId() else profileId)
            return profileDir + "pref_show_statusbar"
        }
    }
}
