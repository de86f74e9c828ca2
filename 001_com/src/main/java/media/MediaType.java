package media;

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
}
