package media;

import com.lorvoro.bnaudiobooksdk.AudiobookSdkConfig;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The queue of audiobook downloads by content id, in the order they were asked for, with the
 * SDK settings that the downloads run under
 */
public final class DownloadQueue {
    private static final Deque<String> sQueue = new ArrayDeque<>();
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
    }

    /** Whether an audiobook download is queued or running. */
    public static synchronized boolean isDownloading() {
        return !sQueue.isEmpty();
    }
}
