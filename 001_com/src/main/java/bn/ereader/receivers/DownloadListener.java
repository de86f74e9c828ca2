package bn.ereader.receivers;

/** Told by DownloadProgressUpdatedReceiver of a download's progress. */
public interface DownloadListener {
    void onDownloadProgress(String ean, int progress);
}
