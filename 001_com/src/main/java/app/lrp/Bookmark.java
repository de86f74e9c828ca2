package app.lrp;

/**
 * A bookmark as the library keeps it: its place (the engine offset, its start and the page), when
 * it was last changed, the file version and device it was made on, the file version it was last
 * checked against, and its note.
 */
public class Bookmark {
    private final String offset;
    private final String start;
    private final String pageNumber;
    private final long lastUpdated;
    private final int fileVersion;
    private final String deviceModel;
    private final int lastValidatedVersion;
    private final String note;

    public Bookmark(String offset, String start, String pageNumber, long lastUpdated, int fileVersion,
            String deviceModel, int lastValidatedVersion, String note) {
        this.offset = offset;
        this.start = start;
        this.pageNumber = pageNumber;
        this.lastUpdated = lastUpdated;
        this.fileVersion = fileVersion;
        this.deviceModel = deviceModel;
        this.lastValidatedVersion = lastValidatedVersion;
        this.note = note;
    }

    public String getOffset() {
        return offset;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public int getLastValidatedVersion() {
        return lastValidatedVersion;
    }
}
