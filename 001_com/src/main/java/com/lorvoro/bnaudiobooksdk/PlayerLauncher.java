package com.lorvoro.bnaudiobooksdk;

import android.net.Uri;

import io.audioengine.mobile.AudioEngine;
import io.audioengine.mobile.PlaybackEngine;

import media.MediaType;

/** The tables of the audiobook provider (BNAudiobookProvider): download details, parts and player settings. */
public class PlayerLauncher {
    private static final String AUTHORITY = "content://com.lorvoro.app.lib.providers.audiobook/";

    public static final Uri downloadInfoUri = Uri.parse(AUTHORITY + "download_info");
    public static final Uri audiobookSettingsUri = Uri.parse(AUTHORITY + "audiobook_settings");
    public static final Uri downloadPartInfoUri = Uri.parse(AUTHORITY + "download_part_info");

    private PlayerLauncher() {
    }

    /** Whether the player holds the audiobook of this content id, paused. */
    public static boolean isPaused(String contentId) {
        PlaybackEngine engine = AudioEngine.getInstance().getPlaybackEngine();
        return engine.isPaused() && MediaType.isLoaded(engine, contentId);
    }
}
