package navigation;

/**
 * A reader's page scrubber as the reader drives it: it keeps the place to go back to when the
 * reader jumps away.
 */
public interface ScrubberDelegate {
    /** Keeps a page to go back to: the page's id (a content document's spine idref) and its 0-based offset. */
    void pushHistory(String id, int page);
}
