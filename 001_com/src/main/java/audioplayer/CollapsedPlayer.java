package audioplayer;

/**
 * The audiobook mini player that the player overlay (DorvaLia) shows over the bottom bar: it tells
 * its listener when playback's status changes, shows the playing title, resets to no title and
 * lets go of the player when the overlay is taken away.
 */
public interface CollapsedPlayer {

    /** Told each time the player's playback status changes. */
    interface PlaybackStatusListener {
        void onPlaybackStatusChanged(int status);
    }

    void setPlaybackStatusListener(PlaybackStatusListener playbackStatusListener);

    void show();

    void hide();

    void reset();

    void release();
}
