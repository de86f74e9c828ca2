package bn.ereader.receivers;

/** Told by EpubDownloadedReceiver that a book's download ended, with its status. */
public interface EpubDownloadListener {
    void onEpubDownloaded(String ean, int status, String statusCode, String statusMessage,
            boolean initiatedByAutoDownload, boolean suppressErrorDialog);
}
