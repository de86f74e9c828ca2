/*
 * Handles fullscreen and play/pause clicks from media controls, which pass the view and a
 * position, and supplies a Context.
 */
package com.bn.nook.reader.lib.interfaces;

import android.content.Context;
import android.view.View;

public interface ReaderMediaControlActionInterface {
    void processFullscreenClick(View mFullscreenButton1, int mNewPosition);

    void processPlayPauseClick(View v, boolean mIsVideoPlaying, int i);

    Context getContext();
}
