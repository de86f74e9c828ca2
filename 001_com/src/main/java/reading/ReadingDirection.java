package reading;

/**
 * The direction in which the pages of a book follow each other on the spreads.
 */
public enum ReadingDirection {
    LTR, RTL
}
