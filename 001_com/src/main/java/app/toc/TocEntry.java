package app.toc;

/**
 * An entry of a book's table of contents as the contents panel lists it: the chapter's title, its
 * page, and the label the page shows.
 */
public class TocEntry {
    private final String chapterName;
    private final int pageNumber;
    private final String pageLabel;
    private boolean current;

    public TocEntry(String chapterName, int pageNumber, String pageLabel) {
        this.chapterName = chapterName;
        this.pageNumber = pageNumber;
        this.pageLabel = pageLabel;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getPageLabel() {
        return pageLabel;
    }

    /** The page the chapter starts on: the page number. */
    public int getChapterPage() {
        return pageNumber;
    }

    /** Where an entry leads other than its page; the entries lead to their pages. */
    public String getTarget() {
        return null;
    }

    /** True for the chapter that holds the page the reader shows. */
    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
