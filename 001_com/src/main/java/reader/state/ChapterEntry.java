package reader.state;

/**
 * A chapter of the open book: its index in the table of contents, title, first page, the content
 * document it starts in, and how deep it is nested.
 */
public class ChapterEntry {
    private final int index;
    private final String title;
    private final int pageNumber;
    private final String contentPath;
    private int indentLevel;

    public ChapterEntry(int index, String title, int pageNumber) {
        this(index, title, pageNumber, null);
    }

    public ChapterEntry(int index, String title, int pageNumber, String contentPath) {
        this.index = index;
        this.title = title;
        this.pageNumber = pageNumber;
        this.contentPath = contentPath;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public String getContentPath() {
        return contentPath;
    }

    public int getIndentLevel() {
        return indentLevel;
    }

    public void setIndentLevel(int indentLevel) {
        this.indentLevel = indentLevel;
    }

    /** The number of pages before the chapter starts, which is where its own pages are counted from. */
    public int getPageCount() {
        return Math.max(pageNumber - 1, 0);
    }
}
