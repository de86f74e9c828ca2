/*
 * Keeps one boolean "login again" flag in its own private preferences file, and can wipe every
 * other preferences file of the app while sparing that one. The setter writes with commit(), so
 * the value is on disk before it returns. The reader defaults to false when nothing was stored.
 * The clearing step spares the flag only because its file name contains the flag file's name.
 */
package com.bn.nook.util

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import com.bn.nook.app.NookApplication
import java.io.File

@StabilityInferred(parameters = 1)
abstract class LoginAgainHelper {
    companion object {
        private const val LOGIN_AGAIN_PREF_KEY = "login_again_value"
        private const val LOGIN_AGAIN_NAME = "preference_login_again"

        @JvmStatic
        fun setLoginAgain(isLoginAgain: Boolean) {
            val context = NookApplication.getContext()
            val loginAgainPrefs = context.getSharedPreferences(LOGIN_AGAIN_NAME, Context.MODE_PRIVATE)
            loginAgainPrefs.edit()
                .putBoolean(LOGIN_AGAIN_PREF_KEY, isLoginAgain)
                .commit()
        }


        @JvmStatic
        fun isLoginAgain(): Boolean {
            val context = NookApplication.getContext()
            val loginAgainPrefs = context.getSharedPreferences(LOGIN_AGAIN_NAME, Context.MODE_PRIVATE)
            return loginAgainPrefs.getBoolean(LOGIN_AGAIN_PREF_KEY, false)
        }

        @JvmStatic
        fun clearOtherPrefsFiles() {
            val context = NookApplication.getMainContext()
            val cacheDir = context.cacheDir
            // The preferences folder is found as a sibling of the cache directory; if the cache
            // directory has no parent, nothing is cleared.
            val basePath = cacheDir.parent ?: return
            val sharedPrefsDir = File("$basePath/shared_prefs")
            // listFiles() gives null when the folder is missing or unreadable, and then the loop
            // does not run.
            sharedPrefsDir.listFiles()?.forEach {
                val fileName = it.name
                // The match uses contains, so every file whose name includes the flag file's name,
                // such as "preference_login_again.xml", is kept.
                if (!fileName.contains(LOGIN_AGAIN_NAME)) {
                    // the process's open preferences are emptied too: they kept their values after the file went
                    context.getSharedPreferences(it.nameWithoutExtension, Context.MODE_PRIVATE).edit().clear().commit()
                    it.delete()
                }
            }
        }
    }
}
