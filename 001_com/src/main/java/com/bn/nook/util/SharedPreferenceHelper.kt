/*
 * Copies the package's default preferences file into the system and tutorial preferences files
 * when the default file exists. Each target is written only if it is missing, so repeated calls
 * never overwrite values already stored there. A failed copy is logged, and the other copy still
 * runs.
 */
package com.bn.nook.util

import androidx.compose.runtime.internal.StabilityInferred
import com.bn.nook.app.NookApplication
import com.bn.nook.cloud.iface.Log
import com.lorvoro.util.IOUtils
import java.io.File
import java.io.IOException

@StabilityInferred(parameters = 1)
abstract class SharedPreferenceHelper {
    companion object {
        private val tag = "SharedPreferenceHelper"

        /**
         * These paths are built from the package name on first use of the companion, so
         * NookApplication's context must already be available then.
         */
        private val sharedPrefsDir = "/data/data/${NookApplication.getContext().packageName}/shared_prefs/"
        private val packagePrefsFileName = "${NookApplication.getContext().packageName}_preferences.xml"
        private val systemPrefsFileName = "system_preference.xml"
        private val tutorialPrefsFileName = "tutorial_preference.xml"

        @JvmStatic
        fun migratePreferences() {
            val oldFile = File(sharedPrefsDir + packagePrefsFileName)
            val systemFile = File(sharedPrefsDir + systemPrefsFileName)
            val tutorialFlavorFile = File(sharedPrefsDir + tutorialPrefsFileName)

            // With no source file there is nothing to migrate, and both targets stay as they are.
            if (oldFile.exists()) {
                if (!systemFile.exists()) {
                    try {
                        IOUtils.copyFile(oldFile, systemFile)
                    } catch (e: IOException) {
                        Log.d(tag, e.message)
                    }
                }

                if (!tutorialFlavorFile.exists()) {
                    try {
                        IOUtils.copyFile(oldFile, tutorialFlavorFile)
                    } catch (e: IOException) {
                        Log.d(tag, e.message)
                    }
                }
            }
        }
    }
}
