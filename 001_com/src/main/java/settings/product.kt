package settings

import androidx.preference.PreferenceManager
import com.bn.nook.app.NookApplication

/** The product's display settings that the reader's system bars follow: immersive mode, in the app's preferences. */
object product {
    private const val KEY_IMMERSIVE_MODE = "immersive_mode"

    fun setImmersiveMode(enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext()).edit()
            .putBoolean(KEY_IMMERSIVE_MODE, enabled).apply()
    }
}
