package app.toc;

/**
 * An entry of a book's table of contents as the contents panel lists it: the chapter's title, its
 * page, and the label the page shows.
 */
public class TocEntry {
    private final String chapterName;
    private final int pageNumber;
    private final String pageLabel;
    private final String target;
    private boolean current;

    public TocEntry(String chapterName, int pageNumber, String pageLabel) {
        this(chapterName, pageNumber, pageLabel, null, null);
    }

    /** An entry that leads to target (else its page); the file of its page's thumbnail is not shown. */
    public TocEntry(String chapterName, int pageNumber, String pageLabel, String target, String imageFile) {
        this.chapterName = chapterName;
        this.pageNumber = pageNumber;
        this.pageLabel = pageLabel;
        this.target = target;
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

    /** Where an entry leads other than its page; null when it leads to its page. */
    public String getTarget() {
        return target;
    }

    /** Where the entry leads: its target, else its page number. */
    public String getLocation() {
        return target != null ? target : String.valueOf(pageNumber);
    }

    /** True for the chapter that holds the page the reader shows. */
    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
