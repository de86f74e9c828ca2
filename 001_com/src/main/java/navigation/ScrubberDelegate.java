package navigation;

/**
 * A reader's page scrubber as the reader drives it: the page direction, the label of a page, the
 * pages to go back to, and whether it may be dragged.
 */
public interface ScrubberDelegate {
    boolean isRightToLeft();

    /** The label of the page at a 0-based offset. */
    String formatPageLabel(int offset);

    /** Keeps the page of a content document (by its spine idref) to go back to. */
    void addHistory(String idref, int offset);

    boolean canScrub();
}
