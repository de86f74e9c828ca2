package model;

import android.content.Context;
import android.text.format.DateFormat;

import com.lorvoro.app.lib.R;

/**
 * A highlight or note as the contents panel lists it: its page, chapter, highlighted text, note,
 * colour and times.
 */
public class AnnotationItem {
    private final String pageString;
    private final int pageNumber;
    private final String chapterTitle;
    private final String highlightText;
    private final String noteContent;
    private final String highlightColor;
    private final long timestamp;
    private final long createdAt;
    private long bookId;

    public AnnotationItem(String pageString, int pageNumber, String chapterTitle, String highlightText,
                          String noteContent, String highlightColor, long timestamp, long createdAt, String uuid) {
        this.pageString = pageString;
        this.pageNumber = pageNumber;
        this.chapterTitle = chapterTitle;
        this.highlightText = highlightText;
        this.noteContent = noteContent;
        this.highlightColor = highlightColor;
        this.timestamp = timestamp;
        this.createdAt = createdAt;
    }

    /** The page as the book labels it. */
    public String getPageString() {
        return pageString;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getPageLabel(Context context) {
        return pageString;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public String getHighlightText() {
        return highlightText;
    }

    public String getNoteContent() {
        return noteContent;
    }

    /** The highlight's colour as a hex string. */
    public String getHighlightColor() {
        return highlightColor;
    }

    /** The title of a highlight without a note: when it was made. */
    public String getDefaultTitle(Context context) {
        return context.getString(R.string.highlight_label) + " " + DateFormat.getDateFormat(context).format(createdAt);
    }

    /** The title of a note: when it was last changed. */
    public String getNoteLabel(Context context) {
        return context.getString(R.string.note_label) + " " + DateFormat.getDateFormat(context).format(timestamp);
    }

    /** The version of the book's file the annotation was made in; the reader keeps one version. */
    public int getVersion() {
        return 0;
    }

    /** The version of the book's file on this device. */
    public int getLocalFileVersion() {
        return 0;
    }

    public int getUpdatedVersion() {
        return 0;
    }

    /** What ReaderActivity.getBookId answered when the item was listed. */
    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    /** The book's EAN, which the version messages name. */
    public String getBookKey() {
        return null;
    }

    /** The book's file name, which the version messages name. */
    public String getFileName() {
        return null;
    }
}
