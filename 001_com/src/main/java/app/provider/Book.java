package app.provider;

public interface Book {
    String getTitle();
    int getId();
    String getCoverUrl();
    String getIsbn();
    String getAuthor();
    String getFilePath();
    /**
     * Local and downloaded are reported as separate flags.
     */
    boolean isLocal();
    boolean isDownloaded();
}
