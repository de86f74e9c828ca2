// Stand-in for the audiobook playback SDK's player (io.audioengine.mobile.PlaybackEngine): it plays
// nothing, so it is never playing, paused or buffering and has no content or chapter.
package io.audioengine.mobile;

public class PlaybackEngine {
    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isBuffering() {
        return false;
    }

    /** The content loaded for playback, or null. */
    public Content getContent() {
        return null;
    }

    /** The chapter at the play position, or null. */
    public Chapter getChapter() {
        return null;
    }

    /** The play position in the chapter, in milliseconds. */
    public long getPosition() {
        return 0L;
    }

    /** Nothing plays, so there is nothing to pause, resume or stop. */
    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }
}
