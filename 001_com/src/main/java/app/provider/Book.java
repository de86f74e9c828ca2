package app.provider;

public interface Book {
    String getTitle();
    String getId();
    String getCoverImageUri();
    String getIsbn();
    String getAuthor();
    String getFilePath();
    /**
     * Sideloaded and downloaded are reported as separate flags.
     */
    boolean isSideloaded();
    boolean isDownloaded();
}
