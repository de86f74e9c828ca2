package reader.state;

import com.bn.nook.reader.lib.model.Chapter;

/**
 * A chapter of the open book as the reader's book state lists it: its index, title, first page
 * and the content document it starts in.
 */
public class ChapterEntry extends Chapter {

    public ChapterEntry(int index, String title, int pageNumber) {
        super(index, title, pageNumber);
    }

    public ChapterEntry(int index, String title, int pageNumber, String contentPath) {
        super(index, title, pageNumber, contentPath);
    }

    public String getTitle() {
        return getName();
    }

    /** The chapter's first page, counted from 1. */
    public int getPageNumber() {
        return getStart();
    }

    /** The number of pages before the chapter starts, which is where its own pages are counted from. */
    public int getPageCount() {
        return Math.max(getStart() - 1, 0);
    }
}
