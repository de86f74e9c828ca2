package com.lorvoro.bnaudiobooksdk;

import io.audioengine.mobile.AudioEngine;

/**
 * The app's hold on audiobook playback: screens that leave a title stop what the player plays.
 */
public final class AudiobookManager {
    private static final AudiobookManager INSTANCE = new AudiobookManager();

    private AudiobookManager() {
    }

    public static AudiobookManager getInstance() {
        return INSTANCE;
    }

    /** Stops the playback engine. */
    public void stop() {
        AudioEngine.getInstance().getPlaybackEngine().stop();
    }
}
