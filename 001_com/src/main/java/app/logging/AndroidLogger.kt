/*
 * Writes logger messages to the Android log under one fixed tag and drops messages below the
 * configured level.
 */
package app.logging

import android.util.Log
import logger.Level
import logger.Logger

class AndroidLogger(level: Level) : Logger(level) {

    private fun printLog(msg: String, level: Level) {
        when (level) {
            Level.DEBUG -> {
                Log.d("[Koin]", msg)
            }

            Level.INFO -> {
                Log.i("[Koin]", msg)
            }

            Level.ERROR -> Log.e("[Koin]", msg)
            else -> Log.e("[Koin]", msg)
        }
    }

    override fun log(level: Level, msg: String) {
        // A message passes when the configured level is not above its own level.
        if (this.level <= level) {
            printLog(msg, level)
        }
    }
}
