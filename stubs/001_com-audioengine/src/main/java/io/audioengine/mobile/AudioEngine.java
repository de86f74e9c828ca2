// Stand-in for the audiobook playback SDK's entry point (io.audioengine.mobile.AudioEngine). No playback
// engine runs here: the one engine is idle, with no content, no chapter and nothing playing.
package io.audioengine.mobile;

public class AudioEngine {
    /** Kotlin callers reach getInstance() directly, Java callers through Companion. */
    public static final Companion Companion = new Companion();

    private static final AudioEngine INSTANCE = new AudioEngine();

    private final PlaybackEngine playbackEngine = new PlaybackEngine();

    public static AudioEngine getInstance() {
        return INSTANCE;
    }

    public PlaybackEngine getPlaybackEngine() {
        return playbackEngine;
    }

    public static final class Companion {
        private Companion() {
        }

        public AudioEngine getInstance() {
            return INSTANCE;
        }
    }
}
