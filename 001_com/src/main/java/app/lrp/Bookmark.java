package app.lrp;

import com.lorvoro.lib.nookinterfaces.BookmarksStorage;

/**
 * A bookmark of the open book: where it is, the label it shows and the page it is on.
 */
public class Bookmark implements BookmarksStorage.Bookmark {
    private final String position;
    private final String label;
    private final String pageNumber;
    private final long timestamp;
    private final String text;

    /** The file version, device model and validated version of a bookmark file are not kept. */
    public Bookmark(String position, String label, String pageNumber, long timestamp, int fileVersion, String deviceModel,
            int lastValidatedVersion, String text) {
        this.position = position;
        this.label = label;
        this.pageNumber = pageNumber;
        this.timestamp = timestamp;
        this.text = text;
    }

    /** A bookmark as the store keeps it. */
    public Bookmark(BookmarksStorage.Bookmark stored) {
        this(stored.getPosition(), stored.getTitle(), stored.getPageNumber(), stored.getTime(), 0, null, 0, null);
    }

    @Override
    public String getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String getTitle() {
        return label;
    }

    @Override
    public String getPageNumber() {
        return pageNumber;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public long getTime() {
        return timestamp;
    }

    /** Bookmarks are kept by position; they have no number of their own. */
    public int getId() {
        return 0;
    }

    public String getText() {
        return text;
    }
}
