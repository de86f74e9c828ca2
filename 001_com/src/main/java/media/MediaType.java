package media;

import android.content.Context;

import com.bn.nook.util.AppSettingsUtils;
import com.lorvoro.bnaudiobooksdk.AudiobookSdk;

import io.audioengine.mobile.AudioEngine;
import io.audioengine.mobile.Content;
import io.audioengine.mobile.PlaybackEngine;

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

    /** Whether the player is playing the audiobook of this content id now. */
    public static boolean isPlaying(String contentId) {
        PlaybackEngine engine = AudioEngine.getInstance().getPlaybackEngine();
        return engine.isPlaying() && isLoaded(engine, contentId);
    }

    /** Whether the audiobook of this content id is the one loaded in the player. */
    public static boolean isLoaded(PlaybackEngine engine, String contentId) {
        Content content = engine.getContent();
        return content != null && content.getId() != null && content.getId().equals(contentId);
    }
}
