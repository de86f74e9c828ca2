/*
 * Extends the library video view contract with cleanup, pausing, play state, seeking, position
 * tracking and a reset that takes an auto-display flag.
 */
package com.bn.nook.reader.interfaces;

public interface ReaderVideoViewInterface extends com.bn.nook.reader.lib.interfaces.ReaderVideoViewInterface {
    void cleanupVideoView();

    void pause();

    void pauseVideoPostImage();

    boolean isPlaying();

    void seekTo(int position);

    void setCurrentPosition(int position);

    int getCurrentPosition();

    void resetVideo(boolean autoDisplay);
}
