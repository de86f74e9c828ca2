package org.readium.nook.sdk.android

/**
 * Stand-in for the native Readium SDK's entry point. The native SDK is not rebuilt and no native
 * library loads, so its QA crash test has no native code to crash.
 */
object EPub3 {
    @JvmStatic
    fun nookQACrashTest() {
    }
}
