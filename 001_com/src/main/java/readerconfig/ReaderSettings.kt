package readerconfig

import android.content.Context
import app.display.DebugFlags
import com.bn.nook.app.NookApplication

/**
 * The EPUB reader's settings that the Readium navigator reads: how pages turn (the same settings
 * as the main reader's animations) and whether page thumbnails are made.
 */
object ReaderSettings {

    @JvmStatic
    fun getEPUBNavigationMode(context: Context): DebugFlags.HighlightState {
        if (!NookApplication.hasFeature(25)) return DebugFlags.HighlightState.NAVIGATION_TAP_MODE
        val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_MULTI_PROCESS)
        return when {
            prefs.getBoolean("epub_animation", false) -> DebugFlags.HighlightState.NAVIGATION_SLIDE_MODE
            prefs.getBoolean("epub_curl_animation", true) -> DebugFlags.HighlightState.NAVIGATION_CURL_MODE
            else -> DebugFlags.HighlightState.NAVIGATION_TAP_MODE
        }
    }

    /** Thumbnails of fixed-layout pages are made for the visual table of contents. */
    @JvmStatic
    fun isThumbnailEnabled(context: Context?): Boolean =
        context != null && context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_MULTI_PROCESS)
            .getBoolean("pref_display_thumbnail", true)
}
