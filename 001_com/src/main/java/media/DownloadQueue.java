package media;

import com.lorvoro.bnaudiobooksdk.AudiobookSdkConfig;

import io.audioengine.mobile.AudioEngine;
import io.audioengine.mobile.PlaybackEngine;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The queue of audiobook downloads by content id, in the order they were asked for, with the
 * SDK settings that the downloads run under
 */
public final class DownloadQueue {
    private static final Deque<String> sQueue = new ArrayDeque<>();
    /** Queued downloads held back (a title marked listening again waits until it is enabled). */
    private static final Set<String> sDisabled = new HashSet<>();
    private static volatile AudiobookSdkConfig sDownloadConfig;

    private DownloadQueue() {
    }

    public static void setDownloadConfig(AudiobookSdkConfig downloadConfig) {
        sDownloadConfig = downloadConfig;
    }

    /**
     * Forgets every queued download, as when the app's data is cleared
     */
    public static synchronized void clear() {
        sQueue.clear();
        sDisabled.clear();
    }

    /** Drops one title's download from the queue, as when it is removed or bought again. */
    public static synchronized void removeFromQueue(String contentId) {
        sQueue.remove(contentId);
        sDisabled.remove(contentId);
    }

    public static synchronized boolean contains(String contentId) {
        return sQueue.contains(contentId);
    }

    public static synchronized void setEnabled(String contentId, boolean enabled) {
        if (enabled) {
            sDisabled.remove(contentId);
        } else if (sQueue.contains(contentId)) {
            sDisabled.add(contentId);
        }
    }

    /** Whether an audiobook download is queued or running. */
    public static synchronized boolean isDownloading() {
        return !sQueue.isEmpty();
    }

    /** Whether the player is playing an audiobook now, whichever title it is. */
    public static boolean isPlaying() {
        return AudioEngine.getInstance().getPlaybackEngine().isPlaying();
    }

    /**
     * A reader screen opened: the audiobook that plays is paused, since the reader shows no mini
     * player to control it.
     */
    public static void onReaderOpened() {
        PlaybackEngine engine = AudioEngine.getInstance().getPlaybackEngine();
        if (engine.isPlaying()) {
            engine.pause();
        }
    }

    /** Stops the player if it holds the audiobook of this content id. */
    public static void stop(String contentId) {
        PlaybackEngine engine = AudioEngine.getInstance().getPlaybackEngine();
        if (MediaType.isLoaded(engine, contentId)) {
            engine.stop();
        }
    }

    /** Pauses the player if it is playing the audiobook of this content id. */
    public static void pause(String contentId) {
        PlaybackEngine engine = AudioEngine.getInstance().getPlaybackEngine();
        if (engine.isPlaying() && MediaType.isLoaded(engine, contentId)) {
            engine.pause();
        }
    }

    /** Resumes the player if it holds the audiobook of this content id, paused. */
    public static void resume(String contentId) {
        PlaybackEngine engine = AudioEngine.getInstance().getPlaybackEngine();
        if (engine.isPaused() && MediaType.isLoaded(engine, contentId)) {
            engine.resume();
        }
    }
}
