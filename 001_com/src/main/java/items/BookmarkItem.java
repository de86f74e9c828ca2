package items;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * A bookmark as the contents panel lists it: its page, chapter, position in the book and the time
 * it was made.
 */
public class BookmarkItem {
    private final int pageIndex;
    private final String pageLabel;
    private final String position;
    private final String thumbnailPath;
    private final long timestamp;
    private final int id;

    public BookmarkItem(int pageIndex, String pageLabel, String chapterTitle, String position, String label,
                        String thumbnailPath, long timestamp, int id, String text) {
        this.pageIndex = pageIndex;
        this.pageLabel = pageLabel;
        this.position = position;
        this.thumbnailPath = thumbnailPath;
        this.timestamp = timestamp;
        this.id = id;
    }

    /** The bookmark's id in the bookmarks store. */
    public int getBookmarkId() {
        return id;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getPageLabel() {
        return pageLabel;
    }

    /** Where the bookmark is in the book, as the bookmarks store keeps it. */
    public String getPosition() {
        return position;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /** The time it was made, empty when unknown. */
    public String getTimestamp() {
        return timestamp > 0 ? String.valueOf(timestamp) : "";
    }

    public String getTimeText(Context context) {
        return DateFormat.getDateFormat(context).format(timestamp) + " " + DateFormat.getTimeFormat(context).format(timestamp);
    }

    /** The version of the book's file it was made in; the reader keeps one version. */
    public int getVersion() {
        return 0;
    }

    public int getUpdatedVersion() {
        return 0;
    }

    /** The book's EAN, which the version messages name. */
    public String getBookKey() {
        return null;
    }

    public boolean hasMigrationError() {
        return false;
    }
}
