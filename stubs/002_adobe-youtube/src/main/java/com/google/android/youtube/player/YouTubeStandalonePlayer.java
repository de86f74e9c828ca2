// Stand-in for the YouTube standalone player: builds the intent for the YouTube app's player
// activity and reads the result it returns. Without that app the intent resolves to nothing.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the player intent with the video settings as extras, and turns a returned result name
 * into an enum value, giving UNKNOWN_ERROR when the name is absent or unrecognised.
 */
public final class YouTubeStandalonePlayer {
    static final String ACTION_PLAY = "com.google.android.youtube.api.StandalonePlayerActivity.START";
    static final String PLAYER_PACKAGE = "com.google.android.youtube";
    static final String EXTRA_RESULT = "initialization_result";

    private YouTubeStandalonePlayer() {}

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis,
            boolean autoplay, boolean lightboxMode) {
        return new Intent(ACTION_PLAY).setPackage(PLAYER_PACKAGE)
                .putExtra("developer_key", developerKey)
                .putExtra("video_id", videoId)
                .putExtra("start_time_millis", timeMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightboxMode)
                .putExtra("app_package", activity.getPackageName());
    }

    public static YouTubeInitializationResult getReturnedInitializationResult(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra(EXTRA_RESULT);
        try {
            return name == null ? YouTubeInitializationResult.UNKNOWN_ERROR : YouTubeInitializationResult.valueOf(name);
        } catch (IllegalArgumentException e) {
            return YouTubeInitializationResult.UNKNOWN_ERROR;
        }
    }
}
