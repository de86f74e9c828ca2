package app.toc;

/**
 * An entry of a book's table of contents as the contents panel lists it: the chapter's title, its
 * page, and the label the page shows.
 */
public class TocEntry {
    private final String chapterName;
    private final int pageNumber;
    private final String pageLabel;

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
}
