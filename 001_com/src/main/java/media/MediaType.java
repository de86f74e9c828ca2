package media;

import android.content.Context;

import com.bn.nook.util.AppSettingsUtils;
import com.lorvoro.bnaudiobooksdk.AudiobookSdk;

/**
 * The app's audio player: its configuration, set once at start for the device's screen
 */
public final class MediaType {
    private static volatile AudiobookSdk.PlayerConfig sPlayerConfig;

    private MediaType() {
    }

    public static void setPlayerConfig(AudiobookSdk.PlayerConfig playerConfig) {
        sPlayerConfig = playerConfig;
    }

    /**
     * Whether audiobooks may play by streaming: the player is set up and the network is there.
     */
    public static boolean isStreamingAllowed(Context context) {
        return sPlayerConfig != null && AppSettingsUtils.isNetworkAvailable(context);
    }

    public static boolean isStreaming(Context context) {
        return isStreamingAllowed(context);
    }

    /** A setting of the audio player, kept in the app's default preferences. */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
