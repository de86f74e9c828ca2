/*
 * Handles play/pause and fullscreen taps on media controls, and reports the play state and the
 * context.
 */
package com.bn.nook.reader.interfaces;

import android.content.Context;

public interface ReaderMediaControlActionInterface {
    void processPlayPauseClick();

    void processFullscreenClick();

    boolean isPlaying();

    Context getContext();
}
